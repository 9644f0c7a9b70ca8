package com.obnerex.community.permissions

import com.obnerex.community.app.GlobalServices
import com.salesforce.mysalesforce.facade.api.FacadeCompat
import com.salesforce.mysalesforce.facade.api.UserPermissionTypeCompat

fun getContactsPermissionIfPresentInFacade(
    facade: FacadeCompat = GlobalServices.facade
): Permission =
    if (facade.userPermissions.find { it.type == UserPermissionTypeCompat.CONTACTS } == null) {
        NoOpPermission()
    } else {
        ContactsPermission()
    }
