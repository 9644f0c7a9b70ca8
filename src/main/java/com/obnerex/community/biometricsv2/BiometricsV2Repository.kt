/*
 * Stores and reads the biometrics v2 enrollment status and the enrollment dialog show count in a
 * DataStore of GlobalData. Writes go through updateData, which applies each transform to the
 * latest stored value. Reads are flows that emit again whenever the stored data changes.
 */
package com.obnerex.community.biometricsv2

import androidx.datastore.core.DataStore

import com.obnerex.community.proto.GlobalData

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal class BiometricsV2Repository(private val globalData: DataStore<GlobalData>) {
    /**
     * true stores ACCEPTED and false stores DENIED; after either one, shouldShowEnrollmentDialog
     * emits false.
     */
    suspend fun persistBiometricsV2Enrollment(enrolled: Boolean) {
        globalData.updateData { data: GlobalData ->
            data.toBuilder()
                .setEnrolledInBiometricsV2Status(
                    if (enrolled) GlobalData.BiometricsV2EnrollmentStatus.ACCEPTED else GlobalData.BiometricsV2EnrollmentStatus.DENIED
                )
                .build()
        }
    }

    fun biometricsV2EnrollmentStatus(): Flow<GlobalData.BiometricsV2EnrollmentStatus> {
        return globalData.data.map { it.enrolledInBiometricsV2Status }
    }

    suspend fun incrementEnrollmentDialogCounter() {
        // The read and write of the count happen inside one updateData transform, so a stored
        // count of 2 becomes 3 even with other writers.
        globalData.updateData { data: GlobalData ->
            data.toBuilder()
                .setBiometricsV2EnrollmentDialogShowCount(data.biometricsV2EnrollmentDialogShowCount + 1)
                .build()
        }
    }

    // The dialog is offered only while the user has neither accepted nor denied enrollment
    fun shouldShowEnrollmentDialog(): Flow<Boolean> = globalData.data.map {
        it.enrolledInBiometricsV2Status != GlobalData.BiometricsV2EnrollmentStatus.ACCEPTED &&
            it.enrolledInBiometricsV2Status != GlobalData.BiometricsV2EnrollmentStatus.DENIED
    }
}
