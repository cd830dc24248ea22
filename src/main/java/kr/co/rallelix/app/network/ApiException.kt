/*
 * Exception carrying a status code and API code, defaulting to 0 and empty.
 */
package kr.co.rallelix.app.network

class ApiException(message: String, val statusCode: Int = 0, val apiCode: String = "") : Exception(message)
