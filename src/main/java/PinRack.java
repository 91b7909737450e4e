public final class PinRack
{
    public static void clearExpired()
    {
        // Free every slot whose type is 8
        for(int i = SpritePool.slotCount; --i >= 0; )
        {
            if(SpritePool.getField(i, 0) == 8)
            {
                SpritePool.free(i);
            }
        }
    }


    public static void prepareLabel()
    {
        int slidePos = MathUtil.fixedToInt(3276800);
        int levelPos = BowlingGame.challengeIndex * slidePos;
        if (GameFlow.flipped)
        {
            Objects.createGutter(levelPos - 280, -800, -340);
        }
        else
        {
            Objects.createGutter(levelPos - 30 + 280, -800, -340);
        }
    }


    public static void spawnRows(int levelPos, int mask)
    {
        for (int r = 0, b = 0; r < 4; r++)
        {
            for (int c = 0; c <= r; c++, b++)
            {
                int p = Objects.createBall(
                    1,
                    2,
                    89 + (c * 30) - (r * 30 >> 1) + 100 * (levelPos * MathUtil.fixedToInt(32768)),
                    166 + (-r * 24),
                    1500,
                    6,
                    940,
                    levelPos);

                if (((mask >> b) & 1) == 0)
                {
                    SpritePool.addFlag(p, 2);
                }
            }
        }
    }


    public static void applyMask(int mask)
    {
        int peg = 0;
        for (int i = 0; i < SpritePool.slotCount; i++)
        {
            if ((SpritePool.getField(i, 0) == 1)
                && (BowlingGame.challengeIndex == SpritePool.getField(i, 11))
                && (SpritePool.getField(i, 1) == 2))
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
                    SpritePool.setField(peg + b, 12, 1);
                }
            }
        }
    }
}
