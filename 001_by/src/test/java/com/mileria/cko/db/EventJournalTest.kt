package com.mileria.cko.db

import androidx.room.Room
import com.mileria.cko.db.entity.Event
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The event journal: events kept per token serial until they are sent, then deleted. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EventJournalTest {

    @Test
    fun eventsAreKeptPerSerialUntilDeleted() {
        val context = RuntimeEnvironment.getApplication()
        val db = Room.databaseBuilder(context, AppDatabase::class.java, "events")
            .allowMainThreadQueries().build()
        val dao = db.eventDao!!
        dao.insertIvent(Event("A1", 7L, 1000L, 1010, "p", "a"))
        dao.insertIvent(Event("B2", 8L, 2000L, 1011, "", ""))

        val events = dao.getEvents("A1")!!
        assertEquals(listOf(1010), events.map { it.eventCode })
        dao.deleteIvent(events[0])
        assertEquals(0, dao.getEvents("A1")!!.size)
        assertEquals(1, dao.getEvents("B2")!!.size)
        db.close()
    }
}
