package galledor.messenger.ui.screens
