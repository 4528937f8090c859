/*
 * Exception subclass that carries only a message, adding nothing beyond Exception.
 */
package ru.rennerio.app

class ChatServiceError(message: String) : Exception(message)
