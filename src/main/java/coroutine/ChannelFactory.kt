package coroutine

/**
 * With no job given, null is passed straight through to ChannelImpl.
 */
fun <T> createChannel(job: Job?=null):Channel<T>{
        return ChannelImpl<T>(job)
}
