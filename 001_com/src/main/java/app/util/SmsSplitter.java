package app.util;

/**
 * SMS 인코딩 판별: GSM 7비트 문자만 있으면 한 통 160자, 아니면(한글 등) UCS-2 로 70자
 */
public class SmsSplitter {

    private static final String GSM_CHARS = "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?"
            + "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà^{}\\[~]|€\f";

    public static class GsmEncoding {
        private final boolean unicode;

        GsmEncoding(boolean unicode) {
            this.unicode = unicode;
        }

        /** 한 통에 보낼 수 있는 최대 글자 수 */
        public int getMaxLengthSinglePart() {
            return unicode ? 70 : 160;
        }
    }

    public static GsmEncoding getGsmEncoding(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (GSM_CHARS.indexOf(text.charAt(i)) < 0) {
                return new GsmEncoding(true);
            }
        }
        return new GsmEncoding(false);
    }
}
