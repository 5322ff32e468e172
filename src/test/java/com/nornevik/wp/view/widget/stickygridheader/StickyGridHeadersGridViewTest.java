package com.nornevik.wp.view.widget.stickygridheader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nornevik.lib.NorneVikApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The grid's rows: a header row per group, the group's items, empty cells to the row's end; and
 * the item positions its click listener gets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NorneVikApp.class)
public class StickyGridHeadersGridViewTest {

    /** Items keyed by date; header data as a loader hands it in, or null. */
    static class DateAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
        final List<String> dates;
        ArrayList<StickyGridHeadersSimpleAdapterWrapper.HeaderData> headerData;

        DateAdapter(String... dates) {
            this.dates = new ArrayList<String>(Arrays.asList(dates));
        }

        @Override
        public int getCount() {
            return dates.size();
        }

        @Override
        public Object getItem(int position) {
            return dates.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return new TextView(parent.getContext());
        }

        @Override
        public long getHeaderId(int position) {
            return 0;
        }

        @Override
        public String getStringHeaderId(int position) {
            return dates.get(position);
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            return new TextView(parent.getContext());
        }

        @Override
        public List<StickyGridHeadersSimpleAdapterWrapper.HeaderData> getHeaderData() {
            return headerData;
        }
    }

    private StickyGridHeadersGridView mGrid;

    @Before
    public void setUp() {
        mGrid = new StickyGridHeadersGridView(Robolectric.buildActivity(android.app.Activity.class).setup().get(), null);
        mGrid.setNumColumns(3);
    }

    private StickyGridHeadersSimpleAdapterWrapper wrapper() {
        return (StickyGridHeadersSimpleAdapterWrapper) mGrid.getAdapter();
    }

    /** Adapter positions of the grid positions, -1 for headers and empty cells. */
    private List<Integer> positions() {
        List<Integer> result = new ArrayList<Integer>();
        for (int i = 0; i < wrapper().getCount(); i++) {
            result.add(wrapper().translatePosition(i));
            assertEquals(result.get(i) >= 0, wrapper().isEnabled(i));
        }
        return result;
    }

    @Test
    public void neighbouringEqualDatesShareAHeaderRow() {
        DateAdapter adapter = new DateAdapter("d1", "d1", "d2", "d2", "d2", "d2", "d1");
        mGrid.setAdapter(adapter);
        // d1 d1 | d2 x4 over two rows | a later d1 is a new group.
        assertEquals(Arrays.asList(-1, -1, -1, 0, 1, -1,
                -1, -1, -1, 2, 3, 4, 5, -1, -1,
                -1, -1, -1, 6, -1, -1), positions());
        assertEquals(0, wrapper().getGroup(4));
        assertEquals(6, wrapper().getHeaderPosition(1));
        assertEquals(-1, wrapper().getHeaderPosition(3));

        // A change of the data reaches the grid's rows.
        adapter.dates.remove(6);
        adapter.notifyDataSetChanged();
        assertEquals(15, wrapper().getCount());
    }

    @Test
    public void headerDataHandedInIsUsedInsteadOfTheDates() {
        DateAdapter adapter = new DateAdapter("d1", "d1", "d1", "d1");
        StickyGridHeadersSimpleAdapterWrapper.HeaderData first = new StickyGridHeadersSimpleAdapterWrapper.HeaderData(0);
        first.incrementCount();
        StickyGridHeadersSimpleAdapterWrapper.HeaderData second = new StickyGridHeadersSimpleAdapterWrapper.HeaderData(1);
        second.incrementCount();
        second.incrementCount();
        second.incrementCount();
        adapter.headerData = new ArrayList<StickyGridHeadersSimpleAdapterWrapper.HeaderData>(Arrays.asList(first, second));
        mGrid.setAdapter(adapter);
        assertEquals(Arrays.asList(-1, -1, -1, 0, -1, -1, -1, -1, -1, 1, 2, 3), positions());

        // The grid's own header view takes the first row, once however often it is added.
        View header = new View(mGrid.getContext());
        mGrid.addHeaderView(header);
        mGrid.addHeaderView(header);
        assertEquals(15, wrapper().getCount());
        assertEquals(-1, wrapper().getGroup(0));
        assertEquals(0, wrapper().translatePosition(6));
        mGrid.removeHeaderView(header);
        assertEquals(12, wrapper().getCount());
    }

    @Test
    public void clickListenerGetsAdapterPositions() {
        mGrid.setAdapter(new DateAdapter("d1", "d2", "d2"));
        final List<Integer> clicked = new ArrayList<Integer>();
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clicked.add(position);
            }
        });
        View cell = new View(mGrid.getContext());
        // Rows: header, d1 and two empty cells, header, d2 d2 and an empty cell.
        assertTrue(mGrid.performItemClick(cell, 10, 0));
        mGrid.performItemClick(cell, 0, 0);
        mGrid.performItemClick(cell, 7, 0);
        mGrid.performItemClick(cell, 11, 0);
        assertEquals(Arrays.asList(2), clicked);
        assertFalse(wrapper().isEnabled(0));
    }
}
