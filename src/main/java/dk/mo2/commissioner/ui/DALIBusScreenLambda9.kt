package dk.mo2.commissioner.ui
