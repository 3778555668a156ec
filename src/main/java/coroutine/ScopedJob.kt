package coroutine

/**
 * Declares no members beyond those inherited from Job.
 */
interface ScopedJob: Job {

}
