package com.privinor.app.ui.home
