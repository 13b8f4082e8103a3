import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Exit ends the MIDlet; what the career saved is read back as at the next start.
public class ExitTest
{
    @Test
    public void exitEndsTheMidletAndKeepsTheSave() throws Exception {
        Rally rally = Phone.start();
        SaveData.getInstance().data[2] = 1;
        SaveData.getInstance().data[29] = 'x';
        MenuCanvas menu = Phone.menu(true);
        // UP from the first entry wraps to the last one, which is Exit.
        menu.keyPressed(Phone.UP);
        menu.keyPressed(Phone.FIRE);
        assertNotSame(rally, MIDletBridge.getCurrentMIDlet());

        // Dropping the instance makes the next getInstance load the save again, as at the next
        // start.
        SaveData.instance = null;
        assertEquals(1, SaveData.getInstance().data[2]);
        assertEquals('x', SaveData.getInstance().data[29]);
    }
}
