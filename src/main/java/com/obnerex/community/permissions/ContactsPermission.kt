/*
 * Describes the read-contacts runtime permission, offered only when the facade lists a CONTACTS
 * user permission. Otherwise the factory function returns NoOpPermission, so callers get a
 * Permission either way. The disclosure text is that facade entry's description, passed through
 * provideAlternativeIfEmpty with a default string.
 */
package com.obnerex.community.permissions

import android.Manifest.permission.READ_CONTACTS
import android.content.Context
import com.obnerex.community.R
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.app.provideAlternativeIfEmpty
import com.obnerex.community.prominentdisclosures.DisclosureInfo
import com.obnerex.community.prominentdisclosures.DisclosureInfoImpl
import com.obnerex.community.prominentdisclosures.DisclosureSource
import com.salesforce.mysalesforce.facade.api.FacadeCompat
import com.salesforce.mysalesforce.facade.api.UserPermissionCompat
import com.salesforce.mysalesforce.facade.api.UserPermissionTypeCompat
import java.util.EnumSet

fun getContactsPermissionIfPresentInFacade(
    facade: FacadeCompat = GlobalServices.facade
): Permission =
    if (facade.userPermissions.find { it.type == UserPermissionTypeCompat.CONTACTS } == null) {
        NoOpPermission()
    } else {
        ContactsPermission()
    }

class ContactsPermission : BaseStandardPermission() {

    override val displayName = R.string.contacts_permission

    override fun name() = listOf(READ_CONTACTS)

    override fun code() = 615433

    override fun facadeType(): UserPermissionCompat? =
        GlobalServices.facade.userPermissions.firstOrNull { it.type == UserPermissionTypeCompat.CONTACTS }

    /**
     * Builds a single disclosure tagged only with the NIMBUS source, using the contacts header,
     * the icon and the usage text derived from the facade.
     */
    override fun buildDisclosureInfo(context: Context): List<DisclosureInfo> = listOf(
        DisclosureInfoImpl(
            this,
            EnumSet.of(DisclosureSource.NIMBUS),
            R.string.pd_contacts_header,
            listOf(facadeType()?.description?.provideAlternativeIfEmpty(R.string.pd_contacts_usage_default)),
            R.drawable.baseline_contacts_64,
        )
    )

    override fun onShouldShowRequestPermissionRationale() {
        // no-op
    }
}
