import org.junit.Test;
import static org.junit.Assert.*;

public class GameSaveTest {

	// a profile without text data has no entry
	@Test
	public void aNewProfileHasNoPcEntry() {
		GameSave save = new GameSave();
		assertFalse(save.hasPcEntry("1078"));
		// Appending the key is what makes hasPcEntry true for it.
		save.appendPcEntry("1078");
		assertTrue(save.hasPcEntry("1078"));
	}
}
