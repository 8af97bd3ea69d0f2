/*
 * Checks Girl's day-by-day levels with plain asserts. Each Girl has offset 0, so time d·DAY is
 * cycle day d. The last test checks that setCycleDay and currentCycleDay agree for any time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The levels that the graph shows. With offset 0, the time d days after the epoch is cycle day d.
 */
public class GirlTest
{
   private static final long DAY = 24L * 60 * 60 * 1000;
   
   @Test
   public void fertilityRisesToTheOvulationWithDaysLeftAndIsZeroOutside()
   {
      Girl girl = new Girl("A", 0, 28, 5);
      // Days 10 to 16 leave 18 to 12 days of the cycle.
      int[] myExpected = { 0, 63, 127, 191, 255, 192, 0 };
      for(var i = 0; i < myExpected.length; i++)
      {
         // The expected levels peak at 255 on day 14, with 14 days left, and are already 0 on day
         // 16.
         assertEquals(myExpected[i], girl.fertilityLevel((10 + i) * DAY));
      }
   }
   
   @Test
   public void menstruationFallsFrom255To127AndIs255ForOneDay()
   {
      Girl girl = new Girl("A", 0, 28, 5);
      int[] myExpected = { 255, 223, 191, 159, 127, 0 };
      for(var i = 0; i < myExpected.length; i++)
      {
         // The level drops by 32 a day over the five menstruation days, from 255 to 127, and is 0
         // on day 5.
         assertEquals(myExpected[i], girl.menstruationLevel(i * DAY));
      }
      // The field is set directly; with length 1, only day 0 reads above zero.
      girl.menstruationLength = 1;
      assertEquals(255, girl.menstruationLevel(0));
      assertEquals(0, girl.menstruationLevel(DAY));
   }
   
   @Test
   public void pmsRisesOverTheLastWeekTo255AndIs128OnDayZero()
   {
      Girl girl = new Girl("A", 0, 28, 5);
      // Day 0 reads 128 and days 1 to 20 read 0, then the level rises from 37 on day 21 to 255 on
      // day 27.
      assertEquals(128, girl.pmsLevel(0));
      assertEquals(0, girl.pmsLevel(DAY));
      assertEquals(0, girl.pmsLevel(20 * DAY));
      assertEquals(37, girl.pmsLevel(21 * DAY));
      assertEquals(255, girl.pmsLevel(27 * DAY));
   }
   
   @Test
   public void setCycleDayMakesThatDayTheCurrentOneForAnyDayAndTime()
   {
      // Covers the epoch, a fixed far-off time and the present, with every cycle length from 21 to
      // 35 and every day in each.
      for(long myTime : new long[] { 0, 1234567890123L, System.currentTimeMillis() })
      {
         for(var myCycleLength = 21; myCycleLength <= 35; myCycleLength++)
         {
            Girl girl = new Girl("A", 0, myCycleLength, 5);
            for(var myDay = 0; myDay < myCycleLength; myDay++)
            {
               girl.setCycleDay(myTime, myDay);
               assertEquals(myDay, girl.currentCycleDay(myTime));
               // The saved format has two digits for the offset.
               assertTrue(girl.offset >= 0 && girl.offset < myCycleLength);
            }
         }
      }
   }
}
