package ru.rennerio.app

/** Доступная модель (id, провайдер и опциональная длина контекста). */
data class ModelInfo(
    val id: String,
    val providerID: String,
    val contextLength: Int?,
)
