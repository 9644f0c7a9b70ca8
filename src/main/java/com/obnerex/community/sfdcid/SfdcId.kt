package com.obnerex.community.sfdcid

/** The id of a Salesforce record. */
data class SfdcId(val value: String)
