package finos.sdk.core.constant

/** Tips shown on the failure screen, in Vietnamese unless the language is English. */
object EKStrings {

    private fun isEnglish(language: String?): Boolean =
        language?.lowercase()?.startsWith("en") == true

    fun getOcrTips(language: String?): List<String> = if (isEnglish(language)) listOf(
        "Place the card on a flat, dark surface inside the frame.",
        "Use even lighting and avoid glare on the card.",
        "Make sure all four corners of the card are visible.",
    ) else listOf(
        "Đặt thẻ trên mặt phẳng tối màu, nằm trọn trong khung.",
        "Chụp ở nơi đủ sáng, tránh bị lóa trên mặt thẻ.",
        "Đảm bảo thấy rõ cả bốn góc của thẻ.",
    )

    fun getNfcTips(language: String?): List<String> = if (isEnglish(language)) listOf(
        "Remove the phone case and place the card against the back of the phone.",
        "Hold the card still until the reading has finished.",
        "Make sure NFC is turned on in the phone settings.",
    ) else listOf(
        "Tháo ốp lưng và áp thẻ vào mặt sau điện thoại.",
        "Giữ yên thẻ cho đến khi đọc xong.",
        "Đảm bảo NFC đã được bật trong phần cài đặt.",
    )

    fun getLivenessTips(language: String?): List<String> = if (isEnglish(language)) listOf(
        "Keep your face inside the oval and look at the camera.",
        "Use good lighting and remove glasses, hats or masks.",
        "Follow each instruction slowly.",
    ) else listOf(
        "Giữ khuôn mặt trong khung và nhìn thẳng vào camera.",
        "Chụp ở nơi đủ sáng, bỏ kính, mũ hoặc khẩu trang.",
        "Thực hiện từng hướng dẫn một cách chậm rãi.",
    )
}
