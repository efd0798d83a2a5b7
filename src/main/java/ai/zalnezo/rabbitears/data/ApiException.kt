package ai.zalnezo.rabbitears.data

/** A failed house-API call. */
class ApiException(message: String) : Exception(message)
