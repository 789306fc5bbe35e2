package com.lorritec.launcher.mode.layout3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorritec.launcher.app.LauncherApplication;
import com.lorritec.launcher.mode.info.ItemInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = LauncherApplication.class)
public class CellGridTest {

    @Test
    public void cellsOfAGridWithMoreRowsThanColumnsStayApart() {
        CellGrid grid = new CellGrid(4, 5, 1);
        grid.markOccupied(0, 0, 4, 4, 1);
        assertEquals(4, grid.countFreeInLastRows());
        grid.markOccupied(0, 0, 4, 0, 1);

        ItemInfo item = new ItemInfo();
        item.cellX = 1;
        item.cellY = 0;
        int[] xy = new int[2];
        assertTrue(grid.tryPlaceOnPage(item, 0, xy));
        assertArrayEquals(new int[] {1, 1}, xy);
    }

    @Test
    public void aSpanFoundSearchingLeftStartsAtItsLeftEdge() {
        CellGrid grid = new CellGrid(4, 4, 1);
        grid.markOccupied(0, 2, 2, 0, 1);
        int[] xy = new int[2];
        assertTrue(grid.findSlot(0, 4, 4, 3, 0, 2, 1, xy));
        assertArrayEquals(new int[] {0, 0}, xy);

        ItemInfo wide = new ItemInfo();
        wide.spanX = 2;
        wide.spanY = 2;
        grid.markOccupied(0, 3, 1, 3, 1);
        assertTrue(grid.tryPlaceOnHomePage(wide, xy));
        assertArrayEquals(new int[] {1, 2}, xy);
    }
}
