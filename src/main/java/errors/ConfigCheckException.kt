/*
 * Declares an Exception subclass that carries only a message.
 */
package errors

class ConfigCheckException(message: String) : Exception(message)
