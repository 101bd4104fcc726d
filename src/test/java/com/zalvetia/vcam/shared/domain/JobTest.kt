package com.zalvetia.vcam.shared.domain

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * Jobs read from the folders on a drive: a folder that cannot be listed gives no jobs or no files.
 */
class JobTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun unlistableFoldersGiveNoJobsAndNoFiles() {
        val notAFolder = folder.newFile("jobs")
        assertEquals(0, Job.listJobsFromDirectory(notAFolder, null, true).size)

        val job = Job.fromDirectory(folder.newFolder("Job1"), true)
        job.directory!!.delete()
        job.refreshFromDir(true)
        assertEquals(0, job.mediaFiles.size)
    }
}
