package com.privinor.app.ui.setup
