/*
 * Parses the sample magazine's JSON files with the model classes and Gson, and checks the parsed
 * values that the reader screens read: sections, lessons, dialogue timings, click regions,
 * dictionary entries and magazine metadata. It also passes small XML replies to
 * AuthCS.resolveResponse and checks the state string each one maps to. Each file path is relative,
 * so the tests must run with the module root, where stubs/ sits, as the working directory.
 */
package com.dorlavel.discovery.Object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorlavel.discovery.HamiPass.AuthCS;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileReader;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    /**
     * The path resolves against the process working directory; section.js and Dic.js are read from
     * this folder of the installed sample.
     */
    private static final File MAG = new File("stubs/content/mag1601/install");

    @Test
    public void sectionsParseIntoTheFieldsTheReadersUse() throws Exception {
        Sections sections = Sections.ParserFromJson(new File(MAG, "section.js"));
        assertEquals(6, sections.Section.size());
        Section news = sections.GetSection(2);
        assertEquals("World News", news.Title.en);
        assertTrue(news.hasVideo);
        assertEquals(1, news.PageCount);
        Lesson lesson = news.Lessons.get(0);
        assertEquals("news.mp4", lesson.MediaPath);
        assertEquals("terms.mp3", lesson.TermsPath);
        Dia dia = lesson.Dias.get(1);
        assertEquals("They hope to look up a deal.", dia.Text.en);
        assertEquals(4000, dia.MTC.mtc_begin);
        assertEquals(9000, dia.MTC.mtc_end);
        assertEquals("look up", dia.diadic.get(0).Word);
        assertEquals("高峰會", lesson.Terms.get(0).Express);
        assertEquals("reach a deal", lesson.Phrases.get(0).Words);
        Action action = sections.GetSection(1).Pages.get(0).Actions.get(0);
        assertEquals(300, action.ClickRegions.get(0).Points[1][0]);
        // An action whose JSON has no MTC object leaves the field null rather than holding a zero
        // timing; ReadersTest relies on such a region playing from the start.
        assertNull(sections.GetSection(1).Pages.get(0).Actions.get(1).MTC);
        // GetSection returns null for an id that no section has, instead of throwing.
        assertNull(sections.GetSection(99));
    }

    @Test
    public void dictionaryParsesWithReferences() throws Exception {
        HashMap<String, Dic> dic = Dics.ParserFromDicJson(new File(MAG, "Dic.js"));
        assertEquals("lʊk ʌp", dic.get("look up").Phon);
        // Expl keeps the angle-bracketed reference to another entry as raw text; the dictionary
        // popup turns it into a nested card for that entry, as videoSwitchesListsAndLooksUpWords
        // checks.
        assertTrue(dic.get("look up").Expl.contains("<look into>"));
        assertEquals(3000, dic.get("look into").MTC.mtc_end);
    }

    @Test
    public void magIdIsTwoDigitYearAndMonth() throws Exception {
        Mag[] mags = new Gson().fromJson(new FileReader("stubs/content/magazines.js"), Mag[].class);
        // magID() is a method rather than a parsed field, so these asserts check how the id is
        // built from each entry's data.
        assertEquals("1601", mags[0].magID());
        assertEquals("1612", mags[1].magID());
        assertTrue(mags[0].isFree);
        assertFalse(mags[1].isFree);
        // version is a boxed Integer, so an entry with no version parses to null; comparing with
        // Integer.valueOf(2) avoids unboxing that null.
        assertEquals(Integer.valueOf(2), mags[1].version);
    }

    @Test
    public void hamiPassResponsesResolveToTheirStates() {
        // A success result gives "hamipass" only when subNo is a plain number: the trailing
        // asterisk in the second reply gives "notHamiPass", a fail result gives the third state,
        // and a reply with no result element gives the empty string.
        assertEquals("hamipass", AuthCS.resolveResponse("<r><result>success</result><subNo>0912</subNo></r>"));
        assertEquals("notHamiPass", AuthCS.resolveResponse("<r><result>success</result><subNo>0912*</subNo></r>"));
        assertEquals("notCHT", AuthCS.resolveResponse("<r><result>fail</result></r>"));
        assertEquals("", AuthCS.resolveResponse("<r><other/></r>"));
    }
}
