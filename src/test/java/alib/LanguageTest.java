/*
 * Robolectric tests of Language, which is fed a support table and a strings table loaded from the
 * app's CSV assets. They check which column the default locale selects, which field a language tag
 * maps to, and that every id in IDS_USED has non-empty text in both the en and zh columns.
 */
package alib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    private static final int[] IDS_USED = {2, 3, 4, 5, 6, 7, 9, 11, 13, 14, 15, 16};

    private static CsvTable asset(String name) {
        return CsvTable.New(DataIo.assetToUtf8(name));
    }

    @Test
    public void theDeviceLocalePicksTheColumn() {
        // Locale.TAIWAN is zh-TW; with a null field passed to Init, the test expects the zh text
        // for id 2.
        Locale.setDefault(Locale.TAIWAN);
        Language.Init(asset("app_language_support.csv"), asset("app_language_strings.csv"), null);
        assertEquals("再按一次返回键退出", Language.id(2));
    }

    @Test
    public void exactTagThenLanguageThenFirstRow() {
        CsvTable support = asset("app_language_support.csv");
        assertEquals("zh", Language.getFieldBy(support, "zh-CN"));
        // zh-HK has no row of its own in the test's expectation, so it should reach zh through its
        // language part. fr-FR should fall back to en.
        assertEquals("zh", Language.getFieldBy(support, "zh-HK"));
        assertEquals("en", Language.getFieldBy(support, "fr-FR"));
    }

    @Test
    public void everyIdTheCodeUsesHasTextInEachColumn() {
        for (String field : new String[]{"en", "zh"}) {
            Language.Init(asset("app_language_support.csv"), asset("app_language_strings.csv"), field);
            for (int id : IDS_USED) assertFalse(field + id, Language.id(id).isEmpty());
        }
    }
}
