/*
 * Checks the rules the menu screens rest on, after one game start shared by the whole class. It
 * covers Menu selection and scrolling through pick, Strings lookup with one object per id and
 * argument substitution, and TextRenderer.wrap breaking text against the default font's widths.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the menu screens rest on.
 */
public class RulesTest {

    @BeforeClass
    public static void started() {
        Game.start();
    }

    @Test
    public void menuPickReturnsTheGivenLabelOnFireAndEmptyOnAMove() {
        // new String makes objects distinct from any literal, so assertSame proves pick hands back
        // the very array element.
        String first = new String("first");
        String second = new String("second");
        Menu menu = new Menu(8, 100, 200, TextRenderer.defaultFont);
        menu.setItems(new String[]{first, second});
        // Starting on the first item, 8 returns it, 6 moves down and gives "", and 8 then returns
        // the second; 6 on the last item and 1 on the first give null, as does 2.
        assertSame(first, menu.pick(8));
        assertSame("", menu.pick(6));
        assertSame(second, menu.pick(8));
        assertNull("no move past the last item", menu.pick(6));
        assertSame("", menu.pick(1));
        assertNull("no move before the first item", menu.pick(1));
        assertNull(menu.pick(2));
    }

    @Test
    public void menuScrollsToKeepTheSelectionVisible() {
        // The height fits exactly two rows of font height plus 4, so three items give visibleCount
        // 2; two moves down to "c" push scrollOffset to 1, and two moves up bring it back to 0.
        Menu menu = new Menu(8, 100, (TextRenderer.defaultFont.getHeight() + 4) * 2, TextRenderer.defaultFont);
        menu.setItems(new String[]{"a", "b", "c"});
        assertEquals(2, menu.visibleCount);
        menu.pick(6);
        menu.pick(6);
        assertEquals(1, menu.scrollOffset);
        menu.pick(1);
        menu.pick(1);
        assertEquals(0, menu.scrollOffset);
    }

    @Test
    public void stringsKeepOneObjectPerIdAndSubstitute() {
        // Repeated ids give the same object, while ids 16 and 54 take arguments, here "7" and the
        // text of id 55.
        assertSame(Strings.get(33), Strings.get(33));
        assertNotSame(Strings.get(19), Strings.get(20));
        assertEquals("Story", Strings.get(19));
        assertEquals("Level 7", Strings.get(16, new String[]{"7"}));
        assertEquals("Best: none", Strings.get(54, new String[]{Strings.get(55)}));
        assertTrue(Strings.get(43, TextRenderer.language).indexOf(TextRenderer.language[0]) > 0);
        assertEquals("\n", Strings.get(130).substring(0, 1));
        assertEquals("", Strings.get(0));
    }

    @Test
    public void wrapBreaksAtSpacesAndNewlinesWithinTheWidth() {
        int space = TextRenderer.defaultFont.stringWidth("aaa bbb");
        assertArrayEquals(new String[]{"aaa bbb"}, TextRenderer.wrap("aaa bbb", space));
        // One pixel below the width of "aaa bbb" forces a break at the space; two newlines leave
        // an empty line between; a word wider than the width stays whole on its own line.
        assertArrayEquals(new String[]{"aaa", "bbb"}, TextRenderer.wrap("aaa bbb", space - 1));
        assertArrayEquals(new String[]{"aaa", "", "bbb"}, TextRenderer.wrap("aaa\n\nbbb", 500));
        assertArrayEquals("a long word keeps its line", new String[]{"aaaaaaaa", "b"}, TextRenderer.wrap("aaaaaaaa b", 5));
        // Every line wrapped from a real text must fit the width.
        for (String line : TextRenderer.wrap(Strings.get(39), 150)) {
            assertTrue(line, TextRenderer.defaultFont.stringWidth(line) <= 150);
        }
    }
}
