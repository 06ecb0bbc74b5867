package finos.sdk.obfuscated.ekyc

/** Side of the ID card drawn by [IdCardView]. */
enum class CardSide { FRONT, BACK }
