/*
 * One entry of OutboundMessage.toolCalls; arguments stay a plain String.
 */
package ru.rennerio.app

data class OutboundToolCall(val id: String, val name: String, val arguments: String)
