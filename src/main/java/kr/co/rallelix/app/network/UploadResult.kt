/*
 * Upload tallies; EventRepository returns all zeros when no token is stored or nothing is queued.
 */
package kr.co.rallelix.app.network

data class UploadResult(
    val accepted: Int,
    val duplicates: Int,
    val rejected: Int,
    val scored: Int,
)
