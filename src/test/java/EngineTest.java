import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

/** The engine's helpers the screens draw with: MathUtil's easing. */
public class EngineTest {

	@BeforeClass
	public static void midp() throws Exception {
		Midp.init();
	}

	@Test
	public void moveTowardsStepsByTheFractionAndTheSpeedItIsGiven() {
		int[] at = {0}, to = {10 << 13};
		// a quarter of the way (2048 is 1/4)
		MathUtil.moveTowards(at, to, 2048, 0);
		assertEquals(20480, at[0]);
		// a speed of 8 a step covers the 7.5 left: the target is reached
		MathUtil.moveTowards(at, to, 512, 8 << 13);
		assertEquals(10 << 13, at[0]);
	}
}
