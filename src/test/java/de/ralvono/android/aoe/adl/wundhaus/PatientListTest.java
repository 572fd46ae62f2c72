/*
 * Checks the patient list's sort order, its search and its empty state. After login, addPatient
 * writes patients straight into the database. The list is then started, and shownNames reads back
 * its visible rows. Search goes through the SearchView in the options menu. Each check waits until
 * the expected number of rows is shown before comparing names.
 */
package de.ralvono.android.aoe.adl.wundhaus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import de.ralvono.android.aoe.adl.wundhaus.activity.PatientListActivity_;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session_;
import de.ralvono.android.aoe.model.SequenceModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PatientListTest extends AppTestCase {

    @Test
    public void listIsOrderedByLastNameAndSearchedByNameParts() throws Exception {
        login("pflege", "geheim");
        addPatient("Zoe", "Adler");
        addPatient("Anna", "Zander");
        addPatient("Max", "Mueller");
        PatientListActivity_ list = startNext(PatientListActivity_.class);
        waitFor("three patients", () -> shownNames(list).size() == 3);
        // The rows were inserted as Adler, Zander, Mueller and show Adler, Mueller, Zander: sorted
        // by last name, not by insertion order or first name.
        assertEquals(List.of("Zoe Adler", "Max Mueller", "Anna Zander"), shownNames(list));

        SearchView search = (SearchView) shadowOf(list).getOptionsMenu().findItem(R.id.search).getActionView();
        // The query has two parts, 'an' and 'zan'; 'zan' occurs only in Zander, so 'Anna Zander'
        // is the only row expected.
        search.setQuery("an zan", false);
        waitFor("the search result", () -> shownNames(list).size() == 1);
        assertEquals(List.of("Anna Zander"), shownNames(list));
    }

    @Test
    public void emptyListShowsEmptyView() throws Exception {
        login("pflege", "geheim");
        PatientListActivity_ list = startNext(PatientListActivity_.class);
        waitFor("the empty view", () -> list.findViewById(R.id.m_empty_view).getVisibility() == View.VISIBLE);
        assertEquals(list.getString(R.string.adl_patient_list_empty_headline),
                ((TextView) list.findViewById(R.id.m_empty_headline_text_view)).getText().toString());
    }

    private static void addPatient(String firstname, String lastname) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Each call asks the Session_ singleton again, so the DAOs match the session that the
        // login above set up.
        Dao<PatientModel, Long> dao = Session_.getInstance_(app).getDao(PatientModel.class, app);
        PatientModel patient = new PatientModel();
        // The id comes from SequenceModel for PatientModel, as the app's editors assign it.
        patient.id = SequenceModel.requestNextValue(Session_.getInstance_(app).getDao(SequenceModel.class, app), PatientModel.class);
        patient.firstname = firstname;
        patient.lastname = lastname;
        patient.deleted = false;
        // The owner is the logged-in user, so login must run before any patient is added.
        patient.owner_id = Session_.getInstance_(app).getUser().id;
        dao.create(patient);
    }

    private static List<String> shownNames(PatientListActivity_ list) {
        RecyclerView recycler = list.findViewById(R.id.m_recycler_view);
        List<String> names = new ArrayList<>();
        // Only rows laid out as child views are read, so the result is the visible part of the
        // list.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            names.add(((TextView) recycler.getChildAt(i).findViewById(R.id.m_item_headline)).getText().toString());
        }
        return names;
    }
}
