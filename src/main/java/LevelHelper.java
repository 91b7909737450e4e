public final class LevelHelper
{
    public static void clearExpired()
    {
        // Free every slot whose type is 8
        for(int i = Slots.slotCount; --i >= 0; )
        {
            if(Slots.getField(i, 0) == 8)
            {
                Slots.free(i);
            }
        }
    }


    public static void placeCamera()
    {
        int slidePos = Util.fixedToInt(3276800);
        int levelPos = GameState.challengeIndex * slidePos;
        if (GameFlow.flipped)
        {
            Spawner.createGutter(levelPos - 280, -800, -340);
        }
        else
        {
            Spawner.createGutter(levelPos - 30 + 280, -800, -340);
        }
    }


    public static void spawnRows(int levelPos, int mask)
    {
        for (int r = 0, b = 0; r < 4; r++)
        {
            for (int c = 0; c <= r; c++, b++)
            {
                int p = Spawner.createBall(
                    1,
                    2,
                    89 + (c * 30) - (r * 30 >> 1) + 100 * (levelPos * Util.fixedToInt(32768)),
                    166 + (-r * 24),
                    1500,
                    6,
                    940,
                    levelPos);

                if (((mask >> b) & 1) == 0)
                {
                    Slots.addFlag(p, 2);
                }
            }
        }
    }


    public static void applyMask(int mask)
    {
        int peg = 0;
        for (int i = 0; i < Slots.slotCount; i++)
        {
            if ((Slots.getField(i, 0) == 1)
                && (GameState.challengeIndex == Slots.getField(i, 11))
                && (Slots.getField(i, 1) == 2))
            {
                peg = i;
                break;
            }
        }

        for (int r = 0, b = 0; r < 4; r++)
        {
            for (int c = 0; c <= r; c++, b++)
            {
                if (((mask >> b) & 1) != 0)
                {
                    Slots.setField(peg + b, 12, 1);
                }
            }
        }
    }
}
