package coroutine

abstract class AbstractJob : JobNodeBase(), DisposableHandle, JobState {
    /**
     * Must be assigned before dispose or toString is called, or the lateinit access throws.
     */
    lateinit var job: ParentJob
    override fun dispose() {
        job.removeNode(this)
    }

    override fun toString() = "${this.classSimpleName}@${hexAddress}[job@${job.hexAddress}]"

    override val isActive: Boolean
        get() = true

    override val childHandle: ChildHandle?
        get() = null

}
