package state

/**
 * Lifecycle of the SDK: dispatch calls are refused only while NOT_INITIALISED.
 */
enum class SdkState {
    NOT_INITIALISED,
    WAITING_FOR_CDO_ID,
    INITIALISED
}
