package ru.rennerio.app

/** Пункт списка: текст и вложенные блоки. */
data class MdListItem(val text: String, val children: List<MdBlock>)
