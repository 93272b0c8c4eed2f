package com.syrotro.gcloud.msdk.popup.style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ButtonStyleUtilsTest {

    @Test
    public void readsKnownButtonTypesAndGivesNoButtonsForAMissingOrBrokenStyle() {
        List<ButtonStyle> buttons = ButtonStyleUtils.getButtons(
                "[{\"type\":\"negative\",\"text\":\"No\"},{\"type\":\"neutral\",\"text\":\"Later\"},{\"type\":\"POSITIVE\",\"text\":\"Yes\"}]");
        assertEquals(2, buttons.size());
        assertEquals(ButtonStyle.ButtonType.NEGATIVE, buttons.get(0).buttonType);
        assertEquals("No", buttons.get(0).text);
        assertEquals(ButtonStyle.ButtonType.POSITIVE, buttons.get(1).buttonType);
        assertEquals("Yes", buttons.get(1).text);

        assertTrue(ButtonStyleUtils.getButtons(null).isEmpty());
        assertTrue(ButtonStyleUtils.getButtons("{not json").isEmpty());
    }
}
