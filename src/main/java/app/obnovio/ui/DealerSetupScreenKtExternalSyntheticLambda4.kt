package app.obnovio.ui
