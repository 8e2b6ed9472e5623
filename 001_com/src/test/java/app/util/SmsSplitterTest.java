package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The text report's length limit: TextReportDialogFragment cuts the message to one SMS part. */
public class SmsSplitterTest {

    @Test
    public void longKoreanTextFitsSeventyCharacters() {
        StringBuilder text = new StringBuilder();
        while (text.length() < 200) text.append("긴급 상황입니다. 현재 위치로 와 주세요. ");
        int max = SmsSplitter.getGsmEncoding(text.toString()).getMaxLengthSinglePart();
        assertEquals(70, max);
    }

    @Test
    public void gsmTextKeepsOneHundredSixtyAndOneKoreanLetterDropsIt() {
        assertEquals(160, SmsSplitter.getGsmEncoding("Help me at [Gate 3] ~ 10:30 @home!").getMaxLengthSinglePart());
        assertEquals(70, SmsSplitter.getGsmEncoding("Help me at 정문").getMaxLengthSinglePart());
    }
}
