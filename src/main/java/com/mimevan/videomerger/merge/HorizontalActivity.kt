package com.mimevan.videomerger.merge

/**
 * The routing key of the side-by-side editor: pickers name it as their target, and
 * [app.picker.startTarget] opens [ParallelActivity] for it.
 */
class HorizontalActivity private constructor()
