/**
 * Places and updates bowling pins and related objects through Objects and SpritePool. spawnRows
 * builds ten pins in triangular rows of one to four and flags those whose bit in the mask is
 * clear. applyMask finds the current lane's first pin slot and marks pins by the same bit order,
 * addressing them as consecutive slots from that first one. Two small helpers free every type-8
 * slot and create a label anchor for the current lane.
 */
public final class PinRack
{
    public static void clearParticles()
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
        int laneSpacing = MathUtil.fixedToInt(3276800);
        int laneX = BowlingGame.challengeIndex * laneSpacing;
        // flipped chooses an anchor x on the other side of the lane offset; the y and z values are
        // the same in both cases.
        if (GameFlow.flipped)
        {
            Objects.createLabelAnchor(laneX - 280, -800, -340);
        }
        else
        {
            Objects.createLabelAnchor(laneX - 30 + 280, -800, -340);
        }
    }


    public static void spawnRows(int lane, int mask)
    {
        // b numbers the pins 0 to 9 across rows, with row r holding r + 1 pins. Subtracting r * 30
        // >> 1 centres each row: row 2 gives x 59, 89 and 119 before the lane term, and y falls by
        // 24 per row.
        for (int r = 0, b = 0; r < 4; r++)
        {
            for (int c = 0; c <= r; c++, b++)
            {
                int pin = Objects.createBall(
                    1,
                    2,
                    89 + (c * 30) - (r * 30 >> 1) + 100 * (lane * MathUtil.fixedToInt(32768)),
                    166 + (-r * 24),
                    1500,
                    6,
                    940,
                    lane);

                // A clear mask bit adds flag 2 to that pin.
                if (((mask >> b) & 1) == 0)
                {
                    SpritePool.addFlag(pin, 2);
                }
            }
        }
    }


    public static void applyMask(int mask)
    {
        int firstPin = 0;
        // Finds the first type-1 slot whose field 11 equals the current challenge and whose field
        // 1 is 2; if none matches, firstPin stays 0.
        for (int i = 0; i < SpritePool.slotCount; i++)
        {
            if ((SpritePool.getField(i, 0) == 1)
                && (BowlingGame.challengeIndex == SpritePool.getField(i, 11))
                && (SpritePool.getField(i, 1) == 2))
            {
                firstPin = i;
                break;
            }
        }

        for (int r = 0, b = 0; r < 4; r++)
        {
            for (int c = 0; c <= r; c++, b++)
            {
                // A set bit writes 1 to field 12 of pin b, counting b in the same order as
                // spawnRows.
                if (((mask >> b) & 1) != 0)
                {
                    SpritePool.setField(firstPin + b, 12, 1);
                }
            }
        }
    }
}
