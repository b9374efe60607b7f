package com.teltafen.app.ui

// The lower-case spelling of the colours in Common.kt (a file of their own, so that their getters do not clash).
val night = Night
val mist = Mist
val soft = Soft
val ir = IR
val live = Live
val rec = Rec
val line = Line
