/*
 * Robolectric tests of holiday sets. HolidayActivity lists the sets from the server that
 * Host.server sets up, marked against the sets saved through HolidayDao. Its download, update and
 * remove buttons change HolidayDao and HolidayEntryDao, and MainActivity's month cells show an
 * icon on dates that have entries. Pausing and stopping MainActivity fetches newer sets for the
 * countries kept. Loading runs in the background, so the tests poll with until, and helpers find
 * list rows by set id and table cells by date.
 */
package dormerix.shifttable;

import static dormerix.shifttable.CloudTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import dormerix.shifttable.database.Holiday;
import dormerix.shifttable.database.HolidayDao;
import dormerix.shifttable.database.HolidayEntryDao;
import dormerix.shifttable.holiday.HolidayActivity;

/** J30 (holiday sets from the backend stub, icons on the month table, background update) and J7's update check. */
@RunWith(RobolectricTestRunner.class)
public class HolidayTest {
	Application app;

	@Before
	public void setUp() {
		app = Host.prepare();
		// The list and every download below come from this server.
		Host.server();
	}

	@Test
	public void addUpdateAndRemoveHolidaySetsAndSeeTheirIcons() {
		// Saved with update date 20250101, older than the server's copy of set 5, which the update
		// further down brings to 20250901.
		HolidayDao.saveHoliday(app, new Holiday(5, "United States 2026", 2026, 20250101, "us.png", "en", "us"));
		HolidayActivity activity = Robolectric.buildActivity(HolidayActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.lv_holidaylist);
		// With only one set saved, more than one row means the server's sets have arrived.
		until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		row(list, 6).findViewById(R.id.btn_download).performClick(); // United Kingdom 2026: add
		until(() -> ids().contains(6));
		// After adding, the screen finishes and starts a new HolidayActivity of its own.
		until(activity::isFinishing);
		assertEquals(HolidayActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Boxing Day", HolidayEntryDao.getHolidayEntries(app, 20261226).get(0).name);

		HolidayActivity again = Robolectric.buildActivity(HolidayActivity.class).setup().get();
		ListView list2 = again.findViewById(R.id.lv_holidaylist);
		until(() -> list2.getAdapter() != null && list2.getAdapter().getCount() > 1);
		View us = row(list2, 5);
		// A saved set with an older update date is offered as an update rather than an add.
		assertEquals(app.getString(R.string.update), ((Button) us.findViewById(R.id.btn_download)).getText().toString());
		us.findViewById(R.id.btn_download).performClick();
		until(() -> set(5) != null && set(5).udate == 20250901);
		assertEquals(1, HolidayEntryDao.getHolidayEntries(app, 20260907).size());

		// rightIcon is the cell's icon for a date that has holiday entries.
		View main = mainTable(2026, 12, 20261226).rightIcon;
		assertEquals(View.VISIBLE, main.getVisibility());
		assertEquals(View.VISIBLE, mainTable(2026, 9, 20260907).rightIcon.getVisibility());

		HolidayActivity third = Robolectric.buildActivity(HolidayActivity.class).setup().get();
		ListView list3 = third.findViewById(R.id.lv_holidaylist);
		until(() -> list3.getAdapter() != null && list3.getAdapter().getCount() > 1);
		// Removal takes effect at once, so the checks that follow need no until.
		row(list3, 6).findViewById(R.id.btn_remove).performClick();
		assertTrue(!ids().contains(6));
		assertEquals(0, HolidayEntryDao.getHolidayEntries(app, 20261226).size());
	}

	@Test
	public void setStateFollowsItsUpdateDate() {
		HolidayDao.saveHoliday(app, new Holiday(5, "United States 2026", 2026, 20250101, "us.png", "en", "us")); // older
		HolidayDao.saveHoliday(app, new Holiday(6, "United Kingdom 2026", 2026, 20250915, "uk.png", "en", "uk")); // same
		HolidayDao.saveHoliday(app, new Holiday(99, "Atlantis 2026", 2026, 20250101, "at.png", "en", "at")); // gone
		HolidayActivity activity = Robolectric.buildActivity(HolidayActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.lv_holidaylist);
		until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		ListAdapter adapter = list.getAdapter();
		// Status 2 marks a saved set the server has newer, 1 one that is up to date, and 0 one not
		// saved.
		assertEquals(5, ((Holiday) adapter.getItem(0)).id); // a newer set on the server comes first
		assertEquals(2, ((Holiday) adapter.getItem(0)).status);
		assertEquals(1, holiday(adapter, 6).status);
		assertEquals(0, holiday(adapter, 7).status);
		assertEquals(app.getString(R.string.add),
				((Button) row(list, 7).findViewById(R.id.btn_download)).getText().toString());

		// a failed download says so and hides the processing overlay again
		row(list, 99).findViewById(R.id.btn_download).performClick();
		// The overlay shows as soon as the button is clicked, before the request fails.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_processing).getVisibility());
		until(() -> app.getString(R.string.failtoretrieveholidays).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, activity.findViewById(R.id.ll_processing).getVisibility());
	}

	@Test
	public void leavingTheMainScreenFetchesNewerSetsOfTheCountriesKept() {
		HolidayDao.saveHoliday(app, new Holiday(1, "Taiwan 2018", 2018, 20180301, "tw.png", "zh", "tw"));
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.pause().stop();
		// Set 1 is kept and newer sets 2, 4 and 7 are added, giving 4 in all.
		until(() -> ids().containsAll(List.of(1, 2, 4, 7)));
		assertEquals(4, ids().size());
		// The entry comes from one of the newer sets, not from the 2018 one saved.
		assertEquals("春節", HolidayEntryDao.getHolidayEntries(app, 20190205).get(0).name);
	}

	DayCell mainTable(int year, int month, int date) {
		return cell(Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("EXTRA_YEAR", year).putExtra("EXTRA_MONTH", month)).setup().get(), date);
	}

	/** The month table's cell of a date (MainActivity.dayViews). */
	static DayCell cell(MainActivity activity, int date) {
		try {
			Field f = MainActivity.class.getDeclaredField("dayViews");
			f.setAccessible(true);
			for (DayCell cell : (DayCell[]) f.get(activity))
				if (cell.date == date)
					return cell;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no cell " + date);
	}

	/**
	 * Ids of the saved sets, in the order getAllHolidays returns them.
	 */
	List<Integer> ids() {
		List<Integer> ids = new ArrayList<>();
		for (Holiday h : HolidayDao.getAllHolidays(app))
			ids.add(h.id);
		return ids;
	}

	/**
	 * Returns null while a set is not saved, so callers check for null before reading its fields.
	 */
	Holiday set(int id) {
		for (Holiday h : HolidayDao.getAllHolidays(app))
			if (h.id == id)
				return h;
		return null;
	}

	static Holiday holiday(ListAdapter adapter, int id) {
		for (int i = 0; i < adapter.getCount(); i++)
			if (((Holiday) adapter.getItem(i)).id == id)
				return (Holiday) adapter.getItem(i);
		throw new AssertionError("no set " + id);
	}

	/**
	 * Builds a new row for the set through getView with no view to reuse, so clicks on it act on
	 * that set's position.
	 */
	static View row(ListView list, int id) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (((Holiday) adapter.getItem(i)).id == id)
				return adapter.getView(i, null, list);
		throw new AssertionError("no set " + id);
	}
}
