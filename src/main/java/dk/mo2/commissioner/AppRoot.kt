package dk.mo2.commissioner

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import dk.mo2.commissioner.ui.RootScreen
import dk.mo2.commissioner.vm.CommissionerStore

/** The app's content: the screen stack over the activity's CommissionerStore. */
@Composable
fun AppRoot() {
    MaterialTheme {
        RootScreen(viewModel<CommissionerStore>())
    }
}
