package finos.sdk.obfuscated.ekyc

/**
 * Card capture screen state: Searching (no card), Adjusting (card seen, frame not good yet),
 * Good (frame good, capture in flight), Uploading (photo handed to the host), Error (inline
 * rejection shown).
 */
internal enum class CaptureState { Searching, Adjusting, Good, Uploading, Error }
