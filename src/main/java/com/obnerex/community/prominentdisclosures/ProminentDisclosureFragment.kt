/*
 * Renders disclosures in Compose, keeping the list and the position in Compose state, so
 * updateDisclosures and each button press recompose the screen. The manager is set with
 * setDisclosureManager and the list with updateDisclosures, and then show makes the view visible.
 * Each press moves the index on; once it passes the end, the fragment hides and hands control back
 * to the manager.
 */
package com.obnerex.community.prominentdisclosures

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.obnerex.community.R
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.prominentdisclosures.ui.theme.CommunitiesAndroidTheme

/**
 * Shows the manager's disclosures one at a time. Continue requests the shown permission, "ask me
 * later" skips it; after the last one the fragment hides and the manager replays its queue.
 */
class ProminentDisclosureFragment : Fragment() {

    private var manager: ProminentDisclosureManager? = null
    private var disclosures by mutableStateOf(listOf<DisclosureInfo>())
    private var index by mutableIntStateOf(0)
    /**
     * Kept apart from the view so that a view created later by onCreateView starts hidden or shown
     * to match.
     */
    private var visible = false

    fun setDisclosureManager(manager: ProminentDisclosureManager) {
        this.manager = manager
    }

    fun updateDisclosures(disclosures: MutableList<DisclosureInfo>) {
        // The list is copied, so later changes to the caller's mutable list don't alter what is
        // shown, and the run restarts at the first disclosure.
        this.disclosures = disclosures.toList()
        index = 0
    }

    fun show() = setVisible(true)

    private fun setVisible(visible: Boolean) {
        this.visible = visible
        view?.isVisible = visible
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        ComposeView(inflater.context).apply {
            isVisible = visible
            // The composition is disposed along with the view tree's lifecycle, so it ends with
            // the fragment's view.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                CommunitiesAndroidTheme(dynamicColor = false, facadePrimaryColor = GlobalServices.facade.primaryColor) {
                    // An index past the end, which happens after the last press or with an empty
                    // list, renders nothing.
                    disclosures.getOrNull(index)?.let { Disclosure(it) }
                }
            }
        }

    @Composable
    private fun Disclosure(info: DisclosureInfo) {
        val context = LocalContext.current
        // The bitmap is rebuilt only when the icon resource changes; a drawable that cannot be
        // loaded shows no image.
        val icon = remember(info.icon) {
            AppCompatResources.getDrawable(context, info.icon)?.toBitmap(ICON_PX, ICON_PX)?.asImageBitmap()
        }
        Surface(Modifier.fillMaxSize()) {
            Column(
                Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
                Arrangement.spacedBy(16.dp),
                Alignment.CenterHorizontally
            ) {
                icon?.let { Image(it, contentDescription = null) }
                Text(stringResource(info.header), style = MaterialTheme.typography.headlineSmall)
                info.usageDescriptions.filterNotNull().forEach {
                    Text(it, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
                }
                Button({ next(true) }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.pd_continue)) }
                TextButton({ next(false) }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.pd_ask_me_later)) }
            }
        }
    }

    private fun next(request: Boolean) {
        if (request) {
            // The manager receives the whole list and the current index, before the index moves
            // on.
            manager?.requestPermission(this, disclosures, index)
        } else {
            disclosures.getOrNull(index)?.permission?.skipPermission(requireActivity())
        }
        // Example: with two disclosures, the second press raises index to 2, so the view hides,
        // the run is marked stopped, and then queued requests are replayed.
        if (++index >= disclosures.size) {
            setVisible(false)
            manager?.setStopped()
            manager?.runQueuedDisclosures(this)
        }
    }

    private companion object {
        /**
         * This is a pixel size for the bitmap, not dp, so the icon's on-screen size varies with
         * screen density.
         */
        const val ICON_PX = 192
    }
}
