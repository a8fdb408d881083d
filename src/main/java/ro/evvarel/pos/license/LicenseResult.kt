package ro.evvarel.pos.license

/** Rezultatul unei operații de licență: reușită, refuz sau lipsă de rețea. */
sealed interface LicenseResult<out T> {
    /**
     * Covariant T lets Refuz and FaraRetea, typed Nothing, stand for any LicenseResult<T>.
     */
    data class Ok<T>(val date: T) : LicenseResult<T>
    data class Refuz(val motiv: String, val mesaj: String) : LicenseResult<Nothing>
    data class FaraRetea(val mesaj: String) : LicenseResult<Nothing>
}
