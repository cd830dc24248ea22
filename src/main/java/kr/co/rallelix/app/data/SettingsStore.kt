package kr.co.rallelix.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * A top-level delegate keeps one DataStore per file; two on one file fail.
 */
private val Context.ralleLixDataStore: DataStore<Preferences> by preferencesDataStore(name = "rallelix_preferences")
