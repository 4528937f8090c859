package ru.rennerio.app

/** Выравнивание колонки в таблице. */
enum class TableAlign { LEFT, CENTER, RIGHT }
