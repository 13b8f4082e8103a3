/*
 * Implements the whole pre-race menu on one full-screen Canvas, driven by boolean screen flags and
 * one cursor per list. The constructor reads the saved player name and first-run flag and copies
 * hand-off flags from the Rally singleton. It then calls loadImages, which loads the artwork and
 * parses the language text file into texts. paint draws whichever screen the flags select, and
 * keyPressed moves the cursors and flips the flags. It also writes chosen options back into Rally
 * and SaveData, and it can start a race, start a career or quit. paint reads only the state that
 * keyPressed leaves behind, so any new screen needs a matching flag in both methods.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Menu screen: language and sound choice, main menu, game, settings and list submenus.
public final class MenuCanvas extends Canvas
{


    /**
     * Placeholder only: the constructor replaces it with the three name letters read from save
     * bytes 29 to 31.
     */
    String playerName = "nnm";
    /**
     * Whole decoded language file, kept after parsing; texts holds the split segments.
     */
    StringBuffer textBuffer;
    StringBuffer nameBuffer;
    /**
     * Scratch stream shared by every resource load in loadText and loadImages; each load
     * overwrites the previous reference.
     */
    InputStream stream;
    /**
     * Scratch byte array, reallocated for each resource to its available() size.
     */
    byte buffer[];
    /**
     * ARGB pixels of the semi-transparent 150 by 110 box behind the menu text, built once in
     * loadImages and drawn on every paint.
     */
    int bgPixels[];
    /**
     * Language, sound and main menu are full screens tested in that order by paint and keyPressed,
     * so a true flag earlier in that chain hides the later ones.
     */
    boolean inLanguageMenu = true;
    boolean inSoundMenu;
    boolean inMainMenu;
    /**
     * Game, settings and race mode screens are tested independently once the first three flags are
     * all false, so more than one can draw or react at once.
     */
    boolean inGameMenu;
    boolean inSettingsMenu;
    boolean inRaceModeMenu;
    boolean inNewGameMenu;
    boolean showHelp;
    /**
     * Cursor ranges kept by keyPressed: mainCursor 0 to 4 with wrap, soundCursor 0 to 1,
     * languageCursor 0 to 6, newGameCursor 0 to 1.
     */
    int mainCursor;
    int soundCursor;
    int languageCursor;
    int newGameCursor;
    /**
     * settingsCursor wraps over 0 to 3; nameCursor stays within 0 to 2; detailCursor wraps over 0
     * to 2.
     */
    int settingsCursor;
    int nameCursor;
    int detailCursor;
    /**
     * raceModeCursor goes from 0 to 19 without wrapping and doubles as the scroll offset of the
     * race mode list.
     */
    int raceModeCursor;
    /**
     * Ranges from 0 to SaveData byte 26 minus 1 and picks a row on the championship selection
     * screen.
     */
    int championshipCursor;
    /**
     * Toggles between 0 (placing and medal) and 1 (follow-up text or game over) on the results
     * screen.
     */
    int resultsPage;
    /**
     * Line offset into the 25-line about list, from 0 to 25.
     */
    int scrollOffset;
    boolean isEditingName;
    boolean showAbout;
    boolean showResults;
    /**
     * While true, the game menu shows the championship choice instead of the current
     * championship's track list.
     */
    boolean firstRun = true;
    /**
     * Localized strings by index; parsing fills at most slots 0 to 113, and the remaining slots
     * stay null.
     */
    String texts[] = new String[150];
    /**
     * Working copy of the three name letters; the editor steps each one between 'a' and 'z'.
     */
    char nameChars[] = new char[3];
    Image imgMenuUp;
    Image imgMenuDown;
    Image imgMenuPic;
    Image imgGold;
    Image imgSilver;
    Image imgLock;

    /**
     * Builds the initial screen state: the language menu by default, or the game menu when Rally
     * asks for it through openGameMenu.
     */
    public MenuCanvas()
    {
        setFullScreenMode(true);
        // Copies the results hand-off; the check further down also clears it in Rally so that it
        // is consumed only once.
        showResults = Rally.getInstance().showResults;
        // Save byte 27 marks whether the first run has passed; it is set to 1 here only in memory,
        // and nothing in the constructor saves it.
        if(SaveData.getInstance().data[27] == 0)
        {
            firstRun = true;
            SaveData.getInstance().data[27] = 1;
        } else
        {
            firstRun = false;
        }
        // Each save byte is widened to a char, so the name shows whatever letter codes were last
        // stored by the name editor.
        nameChars[0] = (char)SaveData.getInstance().data[29];
        nameChars[1] = (char)SaveData.getInstance().data[30];
        nameChars[2] = (char)SaveData.getInstance().data[31];
        playerName = new String(nameChars);
        inLanguageMenu = true;
        inNewGameMenu = true;
        // The same openGameMenu check is repeated after loadImages, because loadImages can set
        // inMainMenu when skipLanguageMenu is on.
        if(Rally.getInstance().openGameMenu)
        {
            inGameMenu = true;
            inLanguageMenu = false;
            inNewGameMenu = false;
        }
        if(Rally.getInstance().showResults)
        {
            showResults = true;
            Rally.getInstance().showResults = false;
        }
        try
        {
            // If loading fails, the exception is only printed; images or texts may then stay null,
            // and the first paint would use them.
            loadImages();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        inNewGameMenu = true;
        // Runs after loadImages, so it wins over the main menu flag that skipLanguageMenu may have
        // set, and only the game menu stays active.
        if(Rally.getInstance().openGameMenu)
        {
            inGameMenu = true;
            inLanguageMenu = false;
            inNewGameMenu = false;
            inMainMenu = false;
        }
        // Help is a one-shot request: it is copied and then cleared in Rally so that a later
        // MenuCanvas does not show it again.
        showHelp = Rally.getInstance().showHelp;
        Rally.getInstance().showHelp = false;
    }

    /**
     * Reads /text<code>.txt for the current language and splits it on '_' into texts. Trace for
     * the content "#AB_CD", where character 0 is skipped: the first segment runs from index 1 to
     * the '_' at 3, so texts[0] is "AB". The next starts at 4; the scan stops at the last index,
     * 5, so texts[1] is "C". charPos then becomes 6, equal to the length, and the loop ends.
     */
    private void loadText() throws Exception {
        try {
            // The file name takes the code that Rally.languageCodes gives for Rally.language,
            // which the language menu sets from languageCursor.
            stream = getClass().getResourceAsStream("/text" + Rally.getInstance().languageCodes[Rally.getInstance().language] + ".txt");
            // available() sizes the buffer, and a single read() fills it, so this expects the
            // whole resource to be available at once.
            buffer = new byte[stream.available()];
            stream.read(buffer);

            // Decoded as UTF-8 so that non-Latin languages in the menu load correctly.
            textBuffer = new StringBuffer(new String(buffer, "UTF-8"));

            int textIndex = 0;
            // Parsing begins at index 1, so character 0 of the file never reaches any slot.
            int segmentStart = 1;
            int charPos = 1;

            // Overwritten by the first segment of the loop below; it only matters if the loop does
            // not run.
            texts[textIndex] = textBuffer.charAt(1) + "";

            // Clear the text slots before parsing
            texts[1] = ""; texts[2] = ""; texts[3] = ""; texts[4] = ""; texts[5] = "";
            texts[6] = ""; texts[7] = ""; texts[8] = ""; texts[9] = ""; texts[10] = "";
            texts[11] = ""; texts[12] = ""; texts[13] = ""; texts[14] = ""; texts[15] = "";
            // Slots 20 and 21 are not blanked by this list; they keep earlier values until the
            // loop writes them.
            texts[16] = ""; texts[17] = ""; texts[18] = ""; texts[19] = "";
            texts[22] = ""; texts[23] = ""; texts[24] = ""; texts[25] = ""; texts[26] = "";
            texts[27] = ""; texts[28] = ""; texts[29] = ""; texts[30] = ""; texts[31] = "";
            texts[32] = ""; texts[33] = ""; texts[34] = ""; texts[35] = ""; texts[36] = "";
            texts[37] = ""; texts[38] = ""; texts[39] = ""; texts[40] = ""; texts[41] = "";
            texts[42] = ""; texts[43] = ""; texts[44] = ""; texts[45] = ""; texts[46] = "";
            texts[47] = ""; texts[48] = ""; texts[49] = ""; texts[50] = ""; texts[51] = "";
            texts[52] = ""; texts[53] = ""; texts[54] = ""; texts[55] = ""; texts[56] = "";
            texts[57] = ""; texts[58] = ""; texts[59] = ""; texts[60] = ""; texts[61] = "";
            texts[62] = ""; texts[63] = ""; texts[64] = ""; texts[65] = ""; texts[66] = "";
            texts[67] = ""; texts[68] = ""; texts[69] = ""; texts[70] = ""; texts[71] = "";
            texts[72] = ""; texts[73] = ""; texts[74] = ""; texts[75] = ""; texts[76] = "";
            texts[77] = ""; texts[78] = ""; texts[79] = ""; texts[80] = ""; texts[81] = "";
            texts[82] = ""; texts[83] = ""; texts[84] = ""; texts[85] = ""; texts[86] = "";
            texts[87] = ""; texts[88] = ""; texts[89] = ""; texts[90] = ""; texts[91] = "";
            texts[92] = ""; texts[93] = ""; texts[94] = ""; texts[95] = ""; texts[96] = "";
            texts[97] = ""; texts[98] = ""; texts[99] = ""; texts[100] = ""; texts[101] = "";
            texts[102] = ""; texts[103] = ""; texts[104] = ""; texts[105] = ""; texts[106] = "";
            texts[107] = ""; texts[108] = ""; texts[109] = ""; texts[110] = ""; texts[111] = "";
            texts[112] = ""; texts[113] = "";

            // Stops after slot 113, or once charPos moves past the final character.
            while (charPos != textBuffer.length() && textIndex != 114) {
                // The scan ends on a '_' or at the last index; in the second case the character at
                // that index is left out of the segment.
                while (textBuffer.charAt(charPos) != '_' && charPos != textBuffer.length() - 1) {
                    charPos++;
                }

                // Length is charPos - segmentStart, so two '_' in a row give an empty string.
                char[] segmentChars = new char[charPos - segmentStart];
                textBuffer.getChars(segmentStart, charPos, segmentChars, 0);
                texts[textIndex] = new String(segmentChars);

                // charPos steps over the '_' (or the final character), and the next segment starts
                // right after it.
                textIndex++;
                charPos++;
                segmentStart = charPos;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads every image and the current language text and builds the translucent menu box; it also
     * hands off the skipLanguageMenu request.
     */
    private void loadImages() throws Exception {
        // Consumes the Rally request to go straight to the main menu; the constructor may still
        // override it with openGameMenu.
        if (Rally.getInstance().skipLanguageMenu) {
            inLanguageMenu = false;
            inMainMenu = true;
            Rally.getInstance().skipLanguageMenu = false;
        }

        try {
            imgLock = Image.createImage("/res/lock.png");

            // --- Gold ---
            stream = getClass().getResourceAsStream("/res/gold.png");
            buffer = new byte[stream.available()];
            stream.read(buffer);
            // Decoding starts at byte offset 100 of the resource, so the first 100 bytes are not
            // handed to the image decoder.
            imgGold = Image.createImage(buffer, 100, buffer.length - 100);

            // --- Silver ---
            stream = getClass().getResourceAsStream("/res/silver.png");
            buffer = new byte[stream.available()];
            stream.read(buffer);
            imgSilver = Image.createImage(buffer, 100, buffer.length - 100);

            // --- Bronze ---
            stream = getClass().getResourceAsStream("/res/bronze.png");
            buffer = new byte[stream.available()];
            stream.read(buffer);
            Image.createImage(buffer, 100, buffer.length - 100);

            // --- Text Buffer Load ---
            stream = getClass().getResourceAsStream("/text" + Rally.getInstance().languageCodes[Rally.getInstance().language] + ".txt");
            // Same read, decode and '_' split as loadText, repeated here so that texts is filled
            // before the first paint.
            buffer = new byte[stream.available()];
            stream.read(buffer);

            textBuffer = new StringBuffer(new String(buffer, "UTF-8"));

            int textIndex = 0;
            int segmentStart = 1;
            int charPos = 1;

            // init first string
            texts[textIndex] = textBuffer.charAt(1) + "";

            // Clear the text slots before parsing
            texts[1] = ""; texts[2] = ""; texts[3] = ""; texts[4] = ""; texts[5] = "";
            texts[6] = ""; texts[7] = ""; texts[8] = ""; texts[9] = ""; texts[10] = "";
            texts[11] = ""; texts[12] = ""; texts[13] = ""; texts[14] = ""; texts[15] = "";
            texts[16] = ""; texts[17] = ""; texts[18] = ""; texts[19] = "";
            texts[22] = ""; texts[23] = ""; texts[24] = ""; texts[25] = ""; texts[26] = "";
            texts[27] = ""; texts[28] = ""; texts[29] = ""; texts[30] = ""; texts[31] = "";
            texts[32] = ""; texts[33] = ""; texts[34] = ""; texts[35] = ""; texts[36] = "";
            texts[37] = ""; texts[38] = ""; texts[39] = ""; texts[40] = ""; texts[41] = "";
            texts[42] = ""; texts[43] = ""; texts[44] = ""; texts[45] = ""; texts[46] = "";
            texts[47] = ""; texts[48] = ""; texts[49] = ""; texts[50] = ""; texts[51] = "";
            texts[52] = ""; texts[53] = ""; texts[54] = ""; texts[55] = ""; texts[56] = "";
            texts[57] = ""; texts[58] = ""; texts[59] = ""; texts[60] = ""; texts[61] = "";
            texts[62] = ""; texts[63] = ""; texts[64] = ""; texts[65] = ""; texts[66] = "";
            texts[67] = ""; texts[68] = ""; texts[69] = ""; texts[70] = ""; texts[71] = "";
            texts[72] = ""; texts[73] = ""; texts[74] = ""; texts[75] = ""; texts[76] = "";
            texts[77] = ""; texts[78] = ""; texts[79] = ""; texts[80] = ""; texts[81] = "";
            texts[82] = ""; texts[83] = ""; texts[84] = ""; texts[85] = ""; texts[86] = "";
            texts[87] = ""; texts[88] = ""; texts[89] = ""; texts[90] = ""; texts[91] = "";
            texts[92] = ""; texts[93] = ""; texts[94] = ""; texts[95] = ""; texts[96] = "";
            texts[97] = ""; texts[98] = ""; texts[99] = ""; texts[100] = ""; texts[101] = "";
            texts[102] = ""; texts[103] = ""; texts[104] = ""; texts[105] = ""; texts[106] = "";
            texts[107] = ""; texts[108] = ""; texts[109] = ""; texts[110] = ""; texts[111] = "";
            texts[112] = ""; texts[113] = "";

            // parse the string
            while (charPos != textBuffer.length() && textIndex != 114) {
                // Same scan as in loadText: it stops at '_' or at the last index of the buffer.
                while (textBuffer.charAt(charPos) != '_' && charPos != textBuffer.length() - 1) {
                    charPos++;
                }
                char[] segmentChars = new char[charPos - segmentStart];
                textBuffer.getChars(segmentStart, charPos, segmentChars, 0);
                texts[textIndex] = new String(segmentChars);

                textIndex++;
                charPos++;
                segmentStart = charPos;
            }

            // Load menu images
            stream = getClass().getResourceAsStream("/res/menu_pic.png");
            buffer = new byte[stream.available()];
            stream.read(buffer);
            // Same 100-byte offset as the medal images; menu_down.png and lock.png are loaded by
            // name without an offset.
            imgMenuPic = Image.createImage(buffer, 100, buffer.length - 100);

            stream = getClass().getResourceAsStream("/res/menu_up.png");
            buffer = new byte[stream.available()];
            stream.read(buffer);
            imgMenuUp = Image.createImage(buffer, 100, buffer.length - 100);

            imgMenuDown = Image.createImage("/res/menu_down.png");

            // Rounded backdrop for the menu box
            Image bg = Image.createImage(150, 110);
            // Draws a black rounded rectangle onto a mutable image; its pixels are then read out
            // so that the alpha can be changed.
            Graphics g = bg.getGraphics();
            g.setColor(0, 0, 0);
            g.fillRoundRect(0, 0, 150, 110, 20, 20);

            bgPixels = new int[bg.getWidth() * bg.getHeight()];
            // Pixels outside the rounded corners keep the mutable image's initial fill, and the
            // mask below alters them too.
            bg.getRGB(bgPixels, 0, bg.getWidth(), 0, 0, bg.getWidth(), bg.getHeight());

            // Example: a black pixel 0xFF000000 AND 0x99AAAAAA gives 0x99000000, which has alpha
            // 0x99, that is 153 of 255.
            for (int i = 0; i < bg.getWidth() * bg.getHeight(); i++) {
                // make the backdrop semi-transparent
                bgPixels[i] = bgPixels[i] & 0x99AAAAAA;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Paints the same frame on every call (background, header, footer and translucent box), then
     * the content of the active screen, and finally the two footer labels.
     */
    protected final void paint(Graphics g) {
        g.setColor(90, 90, 90);
        g.fillRect(0, 0, getWidth(), getHeight());

        // Anchor 20 is TOP|LEFT; 17 below is TOP|HCENTER, 36 is BOTTOM|LEFT and 33 is
        // BOTTOM|HCENTER.
        g.drawImage(imgMenuPic, 0, 55, 20);
        g.drawImage(imgMenuUp, 0, 0, 20);
        // Bottom-left anchored at y 208, so the footer image sits above that line whatever its
        // height.
        g.drawImage(imgMenuDown, 0, 208, 36);

        g.setColor(0, 0, 0);
        // processAlpha is true, so the 0x99 alpha from loadImages lets the background show through
        // the box.
        g.drawRGB(bgPixels, 0, 150, 16, 59, 150, 110, true);

        g.setColor(230, 230, 230);
        // Two nested outlines frame the translucent box, which starts at x 16, y 59.
        g.drawRoundRect(13, 59, 152, 110, 20, 20);
        g.drawRoundRect(15, 61, 148, 106, 20, 20);

        //Draw language menu
        if (inLanguageMenu) {
            // The language names are drawn literally, not from texts, because no language file has
            // been loaded yet for this choice.
            g.setColor(255, 255, 255);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.drawString("Language", getWidth() / 2 - 40 + 10, 62, 20);

            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.drawString("English", getWidth() / 2 - 40 + 10, 78, 20);
            g.drawString("Russian", getWidth() / 2 - 40 + 10, 78 + 12, 20);
            g.drawString("Italian", getWidth() / 2 - 40 + 10, 78 + 24, 20);
            g.drawString("Deutsch", getWidth() / 2 - 40 + 10, 78 + 36, 20);
            g.drawString("French", getWidth() / 2 - 40 + 10, 78 + 48, 20);
            g.drawString("Czech", getWidth() / 2 - 40 + 10, 78 + 60, 20);
            g.drawString("Spanish", getWidth() / 2 - 40 + 10, 78 + 72, 20);

            g.setColor(255, 0, 0);
            // Rows are 12 px apart from y 78, so languageCursor 3 places the marker at 114, beside
            // "Deutsch".
            g.drawString(">", getWidth() / 2 - 50 + 10, 78 + 12 * languageCursor, 20);
            g.setColor(255, 255, 255);
        }

        //Draw sound menu
        else if (inSoundMenu) {
            g.setColor(255, 255, 255);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.drawString(texts[5], getWidth() / 2, 65, 17);
            g.drawString(texts[6], getWidth() / 2 - 40, 65 + 20, 20);
            g.drawString(texts[7], getWidth() / 2 - 40, 65 + 40, 20);
            g.setColor(255, 0, 0);
            // With soundCursor 1 the marker sits at 65 + 20 + 20 = 105, level with texts[7].
            g.drawString(">", getWidth() / 2 - 40 - 10, 65 + 20 + 20 * soundCursor, 20);
            g.setColor(255, 255, 255);
        }
        //Draw main menu

        else if (inMainMenu) {
            // Grey title drawn in the header strip above the box; the other screens use the same
            // slot.
            g.setColor(100, 100, 100);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.drawString(texts[8], 3, 46 - 10, 20);
            g.setColor(255, 255, 255);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.drawString(texts[0], getWidth() / 2 - 40 + 3, 65, 20);
            g.drawString(texts[1], getWidth() / 2 - 40 + 3, 65 + 20, 20);
            g.drawString(texts[2], getWidth() / 2 - 40 + 3, 65 + 40, 20);
            g.drawString(texts[3], getWidth() / 2 - 40 + 3, 65 + 60, 20);
            g.drawString(texts[4], getWidth() / 2 - 40 + 3, 65 + 80, 20);
            g.setColor(255, 0, 0);
            // The +9 and -9 cancel: mainCursor 2 gives y 105, the row of texts[2].
            g.drawString(">", getWidth() / 2 - 40 - 10 + 3, 65 + 9 + 20 * mainCursor - 9, 20);
            g.setColor(255, 255, 255);
        }

        else {
            //Draw game menu
            if(inGameMenu) {
                // Sub-screens of the game menu, in priority order: new-game choice, name editor,
                // results or help, and then championship choice or track list.
                if (inNewGameMenu) {
                    g.setColor(100, 100, 100);
                    g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
                    g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                    g.drawString(texts[0], 4, 45 - 10, 20);
                    g.setColor(255, 255, 255);
                    g.drawString(texts[9], getWidth() / 2 - 40, 65, 20);
                    g.drawString(texts[10], getWidth() / 2 - 40, 65 + 20, 20);
                    g.setColor(255, 0, 0);
                    g.drawString(">", getWidth() / 2 - 40 - 10, 65 + 9 + 20 * newGameCursor - 9, 20);
                    g.setColor(255, 255, 255);
                } else if (isEditingName) {
                    // nameChars is rebuilt from playerName on every paint, so the drawn letters
                    // always match the last confirmed edit.
                    nameBuffer = new StringBuffer(playerName);
                    nameBuffer.getChars(0, 3, nameChars, 0);
                    g.setColor(255, 255, 255);
                    // Asterisks above and below the selected letter: x starts at width/2 - 13 and
                    // moves 9 px for each nameCursor step.
                    g.drawString("*", getWidth() / 2 - 13 + 9 * nameCursor, 105 + 1, 20);

                    g.drawString("*", getWidth() / 2 - 13 + 9 * nameCursor, 65 + 20, 20);
                    g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                    g.drawString(texts[46], getWidth() / 2, 65, 17);
                    // Letters are centred 10 px apart, at width/2 - 10, width/2 and width/2 + 10.
                    g.drawString(new String(nameChars, 0, 1), getWidth() / 2 - 10, 65 + 30, 17);
                    g.drawString(new String(nameChars, 1, 1), getWidth() / 2, 65 + 30, 17);
                    g.drawString(new String(nameChars, 2, 1), getWidth() / 2 + 10, 65 + 30, 17);
                    g.setColor(100, 100, 100);
                    g.drawString(texts[11], 4, 46 - 10, 20);
                    g.setColor(255, 255, 255);
                    g.drawString(texts[24], getWidth() / 2, 65 + 65, 17);
                    g.drawString(texts[25], getWidth() / 2, 65 + 80, 17);
                }
                else if (showResults && !showHelp) {
                    // Results show only when help is off; when both flags are set, the help branch
                    // below is drawn.
                    if(resultsPage == 0)
                    {
                        g.drawString(texts[37], getWidth() / 2, 63, 17);

                        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        // texts[39 + place] names the finishing position, so place 2 uses
                        // texts[41].
                        g.drawString(texts[38] + " " + texts[39 + Rally.getInstance().place], getWidth() / 2, 77, 17);

                        // Only place 0 or 1 draws a medal image; other places show text only.
                        if (Rally.getInstance().place == 0) {
                            g.drawImage(imgGold, getWidth() / 2, 90, 17);
                        }
                        if (Rally.getInstance().place == 1) {
                            g.drawImage(imgSilver, getWidth() / 2, 90, 17);
                        }
                    }
                    else if(!Rally.getInstance().gameOver)
                    {
                        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        // Page 1 shows three lines of text while gameOver is false, and a fixed
                        // "Game over" string otherwise.
                        g.drawString(texts[47], getWidth() / 2, 75, 17);
                        g.drawString(texts[48], getWidth() / 2, 95, 17);
                        g.drawString(texts[49], getWidth() / 2, 115, 17);
                    }
                    else
                    {
                        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                        g.drawString("Game over", getWidth() / 2, 65 + 10, 17);
                    }
                } else if (!showResults)
                {
                    // firstRun here means no championship has been chosen yet, so the choice
                    // screen is drawn instead of the track list.
                    if (firstRun) {


                        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                        // Rows sit 25 px apart from y 90, matching the lock icons at 90, 115 and
                        // 140.
                        g.drawString(texts[42], getWidth() / 2, 65, 17);
                        g.drawString(texts[43], getWidth() / 2 - 40 - 18 + 5 + 15, 65 + 25, 20);
                        g.drawString(texts[44], getWidth() / 2 - 40 - 18 + 5 + 15, 65 + 25 + 25, 20);
                        g.drawString(texts[45], getWidth() / 2 - 40 - 18 + 5 + 15, 65 + 25 + 25 + 25, 20);

                        // Save byte 28 counts unlocked entries: a value of 1 leaves the first row
                        // open and puts locks on rows 2 and 3.
                        if (SaveData.getInstance().data[28] < 1) {
                            g.drawImage(imgLock, 20, 90, 20);
                        }
                        if (SaveData.getInstance().data[28] < 2) {
                            g.drawImage(imgLock, 20, 115, 20);
                        }
                        if (SaveData.getInstance().data[28] < 3) {
                            g.drawImage(imgLock, 20, 140, 20);
                        }
                        g.setColor(255, 0, 0);
                        // championshipCursor 2 puts the marker at 65 + 25 + 50 = 140, on the third
                        // row.
                        g.drawString(">", getWidth() / 2 - 60, 65 + 25 + 25 * championshipCursor, 20);
                        g.setColor(255, 255, 255);
                    } else {
                        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                        // Save byte 26 holds the chosen championship, 1 to 3, and picks which
                        // three names are listed below.
                        g.drawString(texts[26] + " " + SaveData.getInstance().data[26], getWidth() / 2 - 40 - 3, 65, 20);

                        // Championship 1 lists texts 27 to 29, 2 lists 108 to 110 and 3 lists 111
                        // to 113; any other value lists nothing.
                        if (SaveData.getInstance().data[26] == 1) {
                            g.drawString("1." + texts[27], getWidth() / 2 - 40 - 3, 65 + 20, 20);
                            g.drawString("2." + texts[28], getWidth() / 2 - 40 - 3, 65 + 20 + 20, 20);
                            g.drawString("3." + texts[29], getWidth() / 2 - 40 - 3, 65 + 20 + 20 + 20, 20);
                        }

                        if (SaveData.getInstance().data[26] == 2) {
                            g.drawString("1." + texts[108], getWidth() / 2 - 40 - 3, 65 + 20, 20);
                            g.drawString("2." + texts[109], getWidth() / 2 - 40 - 3, 65 + 20 + 20, 20);
                            g.drawString("3." + texts[110], getWidth() / 2 - 40 - 3, 65 + 20 + 20 + 20, 20);
                        }

                        if (SaveData.getInstance().data[26] == 3) {
                            g.drawString("1." + texts[111], getWidth() / 2 - 40 - 3, 65 + 20, 20);
                            g.drawString("2." + texts[112], getWidth() / 2 - 40 - 3, 65 + 20 + 20, 20);
                            g.drawString("3." + texts[113], getWidth() / 2 - 40 - 3, 65 + 20 + 20 + 20, 20);
                        }
                    }
                } else {
                    //Help text
                    g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    // Five help lines, centred, 20 px apart, from y 65 to 145.
                    g.drawString(texts[53], getWidth() / 2, 65, 17);
                    g.drawString(texts[54], getWidth() / 2, 85, 17);
                    g.drawString(texts[55], getWidth() / 2, 105, 17);
                    g.drawString(texts[56], getWidth() / 2, 125, 17);
                    g.drawString(texts[57], getWidth() / 2, 145, 17);
                }
            }
            // Settings page: detail level, volume bar, vibration and an entry that opens the
            // scrolling about text.
            if (inSettingsMenu)
            {
                if (!showAbout) {
                    g.setColor(100, 100, 100);
                    g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
                    g.drawString(texts[2], 4, 44 - 10, 20);
                    g.setColor(255, 255, 255);
                    g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                    // texts[16 + detailCursor] names the detail level, so detailCursor 0 to 2
                    // reads texts 16 to 18.
                    g.drawString(texts[15] + " " + texts[16 + detailCursor], getWidth() / 2 - 40 - 17, 65, 20);
                    g.drawString(texts[30], getWidth() / 2 - 40 - 15, 65 + 20, 20);
                    // The volume bar outline is 20 px wide and starts 82 px to the right of the
                    // settings text column.
                    g.drawRect(getWidth() / 2 - 40 - 17 + 82, 65 + 20 + 4, 20, 10);

                    // Volume moves in steps of 20 from 0 to 100, so the fill width is volume / 5;
                    // for example, 60 gives 12 px.
                    g.fillRect(getWidth() / 2 - 40 - 17 + 82, 65 + 20 + 4, Rally.getInstance().volume / 5, 10);

                    // The vibration value reuses texts 6 and 7, the labels of the sound menu's two
                    // rows.
                    g.drawString(texts[31] + ": " + texts[6 + Rally.getInstance().vibrationSetting], getWidth() / 2 - 40 - 15, 65 + 20 + 20, 20);
                    g.drawString(texts[32], getWidth() / 2 - 40 - 15, 65 + 20 + 20 + 20, 20);

                    g.setColor(255, 0, 0);
                    // settingsCursor 3 gives y 125, next to texts[32], which the settings list and
                    // the about page title share.
                    g.drawString(">", getWidth() / 2 - 40 - 10 - 17, 65 + 9 + 20 * settingsCursor - 9, 20);
                    g.setColor(255, 255, 255);
                } else {
                    g.setColor(100, 100, 100);
                    g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                    g.drawString(texts[32], 4, 46 - 10, 20);
                    g.setColor(255, 255, 255);
                    g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));

                    // About text is 25 lines, texts 83 to 107, 12 px apart, shifted up by 12 px
                    // for each scrollOffset step.
                    for (int i = 0; i < 25; i++) {
                        if ((65 + 9 + 12 * i - 9) - 12 * scrollOffset >= 65 && (65 + 9 + 12 * i - 9) - 12 * scrollOffset <= 65 + 84) {
                            g.drawString(texts[83 + i], getWidth() / 2 - 40 - 13, (65 + 9 + 12 * i - 9) - 12 * scrollOffset, 20);
                        }
                    }
                }
            }
            // Race mode list: 19 lines from texts 64 to 82, scrolled by raceModeCursor, with no
            // separate marker.
            if (inRaceModeMenu)
            {
                g.setColor(100, 100, 100);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
                g.drawString(texts[3], 4, 44 - 10, 20);
                g.setColor(255, 255, 255);

                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                for (int i = 0; i < 19; i++)
                {
                    // Same 65 to 149 window as the about text, so the line at index raceModeCursor
                    // is always the top visible row.
                    if (((65 + 9 + 12 * i - 9) - 12 * raceModeCursor >= 65) && ((65 + 9 + 12 * i - 9) - 12 * raceModeCursor <= 65 + 84)) {
                        g.drawString(texts[64 + i], getWidth() / 2 - 40 - 13, (65 + 9 + 12 * i - 9) - 12 * raceModeCursor, 20);
                    }
                }
            }
        }

        // Footer soft-key labels are drawn on every screen, centred at x 38 and 138 with their
        // bottoms at y 208.
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.setColor(255, 255, 255);
        g.drawString(texts[22], 38, 200 + 8, 33);
        g.drawString(texts[23], 138, 200 + 8, 33);

        g.setColor(255, 0, 0);
        g.setColor(0, 0, 0);
    }

    /**
     * Key releases are ignored; every menu action happens in keyPressed.
     */
    public final void keyReleased(int k)
    {

    }

    /**
     * Each key group is checked in turn against the current flags; a branch can change the flags,
     * so later checks in the same call see the new state.
     */
    public final void keyPressed(int k) {
        // The group containing KEY_NUM6 moves the name cursor forward or raises a setting, and is
        // ignored on the three full-screen menus.
        if ((k == -62 || k == KEY_NUM6 || k == -4) && !inLanguageMenu && !inSoundMenu && !inMainMenu) {
            // Also advances whenever the game menu is past its new-game choice, whether or not a
            // name is being edited, and stops at 2.
            if (inGameMenu && !inNewGameMenu && nameCursor < 2) {
                nameCursor++;
            }
            if (inSettingsMenu) {
                if(settingsCursor==0){
                    if(detailCursor<2){detailCursor++;}
                    else{detailCursor = 0;}
                }
                // Volume changes only while sound is enabled; the new level goes straight to
                // Rally.volumeControl.
                if(settingsCursor==1 && Rally.getInstance().soundEnabled){
                    // Gate at 80 caps volume at 100: 80 + 20 = 100, and from 100 no step is taken.
                    if(Rally.getInstance().volume <= 80){
                        Rally.getInstance().volume+=20;
                        Rally.getInstance().volumeControl.setLevel(Rally.getInstance().volume);
                    }
                }
                if(settingsCursor==2){
                    // The vibration setting toggles between 0 and 1 on either side key.
                    if(Rally.getInstance().vibrationSetting==0){Rally.getInstance().vibrationSetting=1;}
                    else{Rally.getInstance().vibrationSetting=0;}
                }
            }
        }
        // The group containing KEY_NUM8 moves down: list cursors wrap to 0 after their last row,
        // while scrolling lists stop at their end.
        if (k == -60 || k == KEY_NUM8 || k == -2) {
            if (inLanguageMenu) {
                if (languageCursor < 6) {
                    languageCursor++;
                } else {
                    languageCursor = 0;
                }
            } else if (inSoundMenu) {
                if (soundCursor < 1) {
                    soundCursor++;
                } else {
                    soundCursor = 0;
                }
            } else if (inMainMenu) {
                if (mainCursor < 4) {
                    mainCursor++;
                } else {
                    mainCursor = 0;
                }
            } else {
                if (inGameMenu) {
                    if (inNewGameMenu) {
                        if (newGameCursor < 1) {
                            newGameCursor++;
                        } else {
                            newGameCursor = 0;
                        }
                    } else {
                        if (firstRun) {
                            // Wraps past the last available championship: with byte 26 equal to 2
                            // the cursor goes 0, 1, 0. With a value of 1 or less it stays at 0.
                            if (championshipCursor < SaveData.getInstance().data[26] - 1) {
                                championshipCursor++;
                            } else {
                                championshipCursor = 0;
                            }
                        }

                        // The firstRun, name and results checks are separate ifs, so when several
                        // flags are set, one key press acts on each.
                        if (isEditingName) {
                            nameBuffer = new StringBuffer(playerName);
                            nameBuffer.getChars(0, 3, nameChars, 0);
                            // Letters stop at 'z'; this key never makes a name letter go past it.
                            if (nameChars[nameCursor] < 'z') {
                                nameChars[nameCursor]++;
                            }
                            playerName = new String(nameChars);
                        }
                        // Down and up both just flip the results page between 0 and 1.
                        if(showResults){
                            if(resultsPage == 0){resultsPage = 1;}else{resultsPage = 0;}
                        }
                    }
                }
                // In the about view the key scrolls (at most to 25); otherwise it moves
                // settingsCursor over 0 to 3 with wrap.
                if (inSettingsMenu) {
                    if(showAbout){
                        if(scrollOffset < 25){
                            scrollOffset ++;
                        }
                    } else if (settingsCursor < 3) {
                        settingsCursor++;
                    } else {
                        settingsCursor = 0;
                    }
                }
                if (inRaceModeMenu) {
                    // Stops at 19, which leaves only the last race mode line visible at the top of
                    // the window.
                    if(raceModeCursor<19){raceModeCursor++;}
                }
            }
        }
        // The group containing KEY_NUM2 mirrors the down handling above: cursors decrease, wrap to
        // their last row and stop scrolling at 0.
        if (k == -59 || k == KEY_NUM2 || k == -1) {
            if (inLanguageMenu) {
                if (languageCursor > 0) {
                    languageCursor--;
                } else {
                    languageCursor = 6;
                }
            } else if (inSoundMenu) {
                if (soundCursor > 0) {
                    soundCursor--;
                } else {
                    soundCursor = 1;
                }
            } else if (inMainMenu) {
                if (mainCursor > 0) {
                    mainCursor--;
                } else {
                    mainCursor = 4;
                }
            } else {
                if (inGameMenu) {
                    if (inNewGameMenu) {
                        if (newGameCursor > 0) {
                            newGameCursor--;
                        } else {
                            newGameCursor = 1;
                        }
                    } else {
                        if (firstRun) {
                            if (championshipCursor > 0) {
                                championshipCursor--;
                            } else {
                                // Wraps to the last championship index; if byte 26 is 0 this sets
                                // the cursor to -1.
                                championshipCursor = SaveData.getInstance().data[26] - 1;
                            }
                        }
                        if (isEditingName) {
                            nameBuffer = new StringBuffer(playerName);
                            nameBuffer.getChars(0, 3, nameChars, 0);
                            // Letters stop at 'a', matching the 'z' limit on the down key.
                            if (nameChars[nameCursor] > 'a') {
                                nameChars[nameCursor]--;
                            }
                            playerName = new String(nameChars);
                        }
                        if(showResults){
                            if(resultsPage == 0){resultsPage = 1;}else{resultsPage = 0;}
                        }
                    }
                }
                if(inSettingsMenu){
                    if(showAbout){
                        if(scrollOffset>0){
                            scrollOffset--;
                        }
                    } else if(settingsCursor>0){
                        settingsCursor--;
                    }
                    else{settingsCursor = 3;}
                }
                if(inRaceModeMenu){
                    if(raceModeCursor>0){raceModeCursor--;}
                }
            }
        }
        // The group containing KEY_NUM4 mirrors the KEY_NUM6 group: it moves the name cursor back,
        // cycles detail down, lowers volume by 20 and toggles vibration.
        if ((k == -61 || k == KEY_NUM4 || k == -3) && !inLanguageMenu && !inSoundMenu && !inMainMenu) {
            if (inGameMenu && !inNewGameMenu && nameCursor > 0) {
                nameCursor--;
            }
            if (inSettingsMenu) {
                if (settingsCursor == 0) {
                    if (detailCursor > 0) {
                        detailCursor--;
                    } else {
                        detailCursor = 2;
                    }
                }
                if (settingsCursor == 1 && Rally.getInstance().soundEnabled) {
                    if (Rally.getInstance().volume >= 20) {
                        Rally.getInstance().volume -= 20;
                        Rally.getInstance().volumeControl.setLevel(Rally.getInstance().volume);
                    }
                }
                if (settingsCursor == 2) {
                    if (Rally.getInstance().vibrationSetting == 0) {
                        Rally.getInstance().vibrationSetting = 1;
                    } else {
                        Rally.getInstance().vibrationSetting = 0;
                    }
                }
            }
        }
        // Select keys (including KEY_NUM5) confirm the active screen; the first matching screen in
        // the chain below consumes the press.
        if (k == -26 || k == KEY_NUM5 || k == -5 || k == -7)
        {
            if (inLanguageMenu) {
                inLanguageMenu = false;
                inSoundMenu = true;
                // languageCursor is kept within 0 to 6, so it becomes the Rally.language index
                // used to build the text file name.
                if (languageCursor < 7) {
                    Rally.getInstance().language = languageCursor;
                }
                try {
                    // Reparses texts for the chosen language before the sound menu draws texts 5
                    // to 7.
                    loadText();
                } //Reload text.
                catch (Exception exception) {
                    exception.printStackTrace();
                }
            } else if (inSoundMenu) {
                inSoundMenu = false;
                inMainMenu = true;
                // Row 0 turns sound on; row 1 leaves soundEnabled as it was, so music still starts
                // if sound was already on.
                if (soundCursor == 0) {
                    Rally.getInstance().soundEnabled = true;
                }
                // Music starts from here on leaving the sound screen, or later through KEY_NUM3.
                if(Rally.getInstance().soundEnabled){
                    Rally.getInstance().startMusic();
                }
            } else if (inMainMenu){
                // Row actions: 0 opens the game menu, 1 starts a quick race on track 0, 2 opens
                // settings, 3 opens race modes and 4 quits.
                if(mainCursor == 0)
                {
                    inGameMenu = true;
                }
                if(mainCursor == 1){
                    Rally.getInstance().quickRace = true;
                    Rally.getInstance().trackIndex = 0;
                    Rally.getInstance().startRace();
                }
                if(mainCursor == 2){
                    inSettingsMenu = true;
                }
                if (mainCursor == 3)
                {
                    inRaceModeMenu = true;
                }
                if (mainCursor == 4) {
                    //Quit
                    Rally.quit();
                }
                // Cleared after every choice, including quick race and quit, so that returning to
                // this canvas does not reopen the main menu.
                inMainMenu = false;
            } else {
                if (inGameMenu) {
                    if (inNewGameMenu) {
                        // Row 0 starts a new game: save data from index 2 is reset to its defaults
                        // and saved, and then the name editor opens.
                        if (newGameCursor == 0) {
                            inNewGameMenu = false;
                            isEditingName = true;
                            // Bytes 0 and 1 keep their values; every later byte, including the
                            // name, championship and first-run bytes, is overwritten with its
                            // default.
                            for (int i = 2; i < SaveData.getInstance().data.length; i++) {
                                SaveData.getInstance().data[i] = (byte) SaveData.getInstance().defaults[i];
                            }
                            SaveData.getInstance().save();
                            // Reads the first-run byte after the reset; when it is 0, the change
                            // to 1 is made after save(), so it reaches storage only on a later
                            // save.
                            if (SaveData.getInstance().data[27] == 0) {
                                firstRun = true;
                                SaveData.getInstance().data[27] = 1;
                            } else {
                                firstRun = false;
                            }
                            // Picks up and consumes a pending help request from Rally for the new
                            // game.
                            showHelp = Rally.getInstance().showHelp;
                            Rally.getInstance().showHelp = false;
                        }
                        // Row 1 skips the reset and the name editor and goes straight to the
                        // championship or track screen.
                        if (newGameCursor == 1) {
                            inNewGameMenu = false;
                            isEditingName = false;
                        }
                    } else if (isEditingName) {
                        // Confirming the name writes its three letters to save bytes 29 to 31 and
                        // saves; letters 'a' to 'z' fit in a byte unchanged.
                        isEditingName = false;
                        SaveData.getInstance().data[29] = (byte) nameChars[0];
                        SaveData.getInstance().data[30] = (byte) nameChars[1];
                        SaveData.getInstance().data[31] = (byte) nameChars[2];
                        SaveData.getInstance().save();
                    } else if (showResults) {
                        showResults = false;
                    }
                    else if (firstRun) {
                        // Choosing a championship stores cursor + 1 (1 to 3) in save byte 26,
                        // without saving here.
                        firstRun = false;
                        if (championshipCursor == 0) {
                            SaveData.getInstance().data[26] = 1;
                        }
                        if (championshipCursor == 1) {
                            SaveData.getInstance().data[26] = 2;
                        }
                        if (championshipCursor == 2) {
                            SaveData.getInstance().data[26] = 3;
                        }
                    } else {
                        // Reached only when no name edit, results or championship choice is
                        // pending, and then it starts the career.
                        Rally.getInstance().startCareer();
                    }
                }
                if (inSettingsMenu)
                {
                    // Rows 0 to 2 apply the detail level and return to the main menu; row 3
                    // toggles the about view.
                    if (settingsCursor == 0 || settingsCursor == 1 || settingsCursor == 2)
                    {
                        inSettingsMenu = false;
                        inMainMenu = true;
                        // detailCursor 0 sets all three detail flags, 1 sets only detailBasic and
                        // 2 clears all three.
                        if (detailCursor == 0) {
                            Rally.getInstance().detailBasic = true;
                            Rally.getInstance().detailMedium = true;
                            Rally.getInstance().detailHigh = true;
                        }
                        if (detailCursor == 1) {
                            Rally.getInstance().detailBasic = true;
                            Rally.getInstance().detailMedium = false;
                            Rally.getInstance().detailHigh = false;
                        }
                        if (detailCursor == 2) {
                            Rally.getInstance().detailBasic = false;
                            Rally.getInstance().detailMedium = false;
                            Rally.getInstance().detailHigh = false;
                        }
                    }
                    if(settingsCursor==3)
                    {
                        if(showAbout){
                            showAbout = false;
                        }
                        else{
                            showAbout = true;
                        }
                    }
                }
                // Any selection returns to the main menu; only rows 0 to 8 change the race
                // settings.
                if(inRaceModeMenu)
                {
                    inRaceModeMenu = false;
                    inMainMenu = true;
                    // Rows 0 to 2 set raceMode 1 to 3 with alternateMode off.
                    if (raceModeCursor == 0)
                    {
                        Rally.getInstance().raceMode = 1;
                        Rally.getInstance().alternateMode = false;
                    }
                    if (raceModeCursor == 1)
                    {
                        Rally.getInstance().raceMode = 2;
                        Rally.getInstance().alternateMode = false;
                    }
                    if (raceModeCursor == 2)
                    {
                        Rally.getInstance().raceMode = 3;
                        Rally.getInstance().alternateMode = false;
                    }
                    if (raceModeCursor == 3)
                    {
                        // Rows 3 to 5 repeat modes 1 to 3 with alternateMode on.
                        Rally.getInstance().raceMode = 1;
                        Rally.getInstance().alternateMode = true;
                    }
                    if (raceModeCursor == 4)
                    {
                        Rally.getInstance().raceMode = 2;
                        Rally.getInstance().alternateMode = true;
                    }
                    if (raceModeCursor == 5)
                    {
                        Rally.getInstance().raceMode = 3;
                        Rally.getInstance().alternateMode = true;
                    }
                    if (raceModeCursor == 6)
                    {
                        // Rows 6 to 8 repeat modes 1 to 3 with alternateMode off and bonusMode on.
                        Rally.getInstance().raceMode = 1;
                        Rally.getInstance().alternateMode = false;
                        Rally.getInstance().bonusMode = true;
                    }
                    if (raceModeCursor == 7)
                    {
                        Rally.getInstance().raceMode = 2;
                        Rally.getInstance().alternateMode = false;
                        Rally.getInstance().bonusMode = true;
                    }
                    if (raceModeCursor == 8)
                    {
                        Rally.getInstance().raceMode = 3;
                        Rally.getInstance().alternateMode = false;
                        Rally.getInstance().bonusMode = true;
                    }
                }
            }
        }


        // KEY_NUM1 and KEY_NUM3 switch sound and music off or on from any screen.
        if(k == KEY_NUM1)
        {
            Rally.getInstance().disableSound();
            Rally.getInstance().stopMusic();
        }
        if(k == KEY_NUM3)
        {
            Rally.getInstance().enableSound();
            Rally.getInstance().startMusic();
        }
        // Back key: it does nothing on the three full-screen menus and otherwise steps back out of
        // the current screen.
        if (k == -6)
        {
            if (inLanguageMenu)
            {
                return;
            }
            if (inSoundMenu) {
                return;
            }
            if (inMainMenu)
            {
                return;
            }
            // From the new-game choice, back goes to the main menu; the other game sub-screens are
            // handled below.
            if (inGameMenu)
            {
                if(inNewGameMenu)
                {
                    inGameMenu = false;
                    inMainMenu=true;
                }
                else if(!Rally.getInstance().openGameMenu)
                {
                    // When the game menu was not opened by Rally, back first switches to the name
                    // editor and from there returns to the new-game choice, with isEditingName
                    // still set.
                    if(!isEditingName){
                        isEditingName = true;
                    }
                    else{
                        inNewGameMenu = true;
                    }
                } else {
                    // When Rally opened the game menu directly, back resets to the main menu and
                    // clears openGameMenu so that the next MenuCanvas starts normally.
                    isEditingName = true;
                    inGameMenu = false;
                    inMainMenu=true;
                    inNewGameMenu = true;
                    Rally.getInstance().openGameMenu = false;
                }
            }
            // Rows 0 to 2 apply the detail level exactly as select does; on row 3, back closes the
            // about view first and leaves settings only on a second press.
            if (inSettingsMenu) {
                if (settingsCursor == 0 || settingsCursor == 1 || settingsCursor == 2) {
                    inSettingsMenu = false;
                    inMainMenu = true;
                    if (detailCursor == 0) {
                        Rally.getInstance().detailBasic = true;
                        Rally.getInstance().detailMedium = true;
                        Rally.getInstance().detailHigh = true;
                    }
                    if (detailCursor == 1) {
                        Rally.getInstance().detailBasic = true;
                        Rally.getInstance().detailMedium = false;
                        Rally.getInstance().detailHigh = false;
                    }
                    if (detailCursor == 2) {
                        Rally.getInstance().detailBasic = false;
                        Rally.getInstance().detailMedium = false;
                        Rally.getInstance().detailHigh = false;
                    }
                }
                if(settingsCursor==3){
                    if(showAbout){
                        showAbout=false;
                    } else {
                        inSettingsMenu = false;
                        inMainMenu = true;
                    }
                }
            }
            // Back always leaves the race mode list; it sets raceMode 1 for row 0 and 3 for row 1
            // and leaves alternateMode and bonusMode unchanged.
            if (inRaceModeMenu) {
                inRaceModeMenu = false;
                inMainMenu = true;
                if (raceModeCursor == 0) {
                    Rally.getInstance().raceMode = 1;
                }
                if (raceModeCursor == 1) {
                    Rally.getInstance().raceMode = 3;
                }
            }
        }
    }
}
