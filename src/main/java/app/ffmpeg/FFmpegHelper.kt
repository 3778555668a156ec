/*
 * Builds FFmpeg argument lists that merge media entities and runs them through FFmpegKit,
 * reporting progress and outcome to ProgressDispatcher and EventLogger. exportVideo picks a
 * two-input builder by MergeMode (side by side, stacked or picture-in-picture). These builders
 * share buildCommandArgs, which writes inputs, audio handling and encoder options while a lambda
 * supplies the video filter graph. exportSequence concatenates any number of inputs and adds
 * anullsrc silence for clips whose audio is dropped. executeCommand registers the statistics
 * callback, runs the command on the calling thread, deletes the output unless it succeeded, and
 * then clears temporary files. cancelEncoding ends a run that is in progress.
 */
package app.ffmpeg

import app.analytics.EventLogger
import android.graphics.Point
import android.util.Size
import app.picker.MediaEntity
import app.picker.resolvePath
import app.util.logDebug
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import com.arthenica.ffmpegkit.Statistics
import app.merge.MergeMode
import java.io.File
import video.output.OutputFiles

/**
 * FFmpeg助手类
 * 负责构造FFmpeg命令、处理进度回调、执行命令及处理结果
 */
object FFmpegHelper {

    /**
     * 如果指定文件存在，则删除它
     *
     * @param outputFile 需要检查是否存在的文件对象
     */
    private fun deleteIfExists(outputFile: String) {
        val output = File(outputFile)
        if (output.exists()) {
            output.delete()
        }
    }

    /**
     * 执行FFmpeg命令
     *
     * @param command 构建好的FFmpeg命令列表
     * @param duration 视频总时长(毫秒)
     * @param output 输出文件路径
     * @param modeName 模式名称，用于日志记录
     */
    private fun executeCommand(command: List<String>, duration: Long, output: String, modeName: String) {
        // 创建并输出FFmpeg命令
        val commandList: Array<String> = command.toTypedArray()
        // 监测进度
        FFmpegKitConfig.enableStatisticsCallback { statistics: Statistics ->
            onProgress(
                duration,
                statistics
            )
        }
        // 执行FFmpeg命令
        logDebug("FFmpegHelper", "FFmpeg执行开始：command=" + commandList.contentToString())
        // The run blocks until FFmpeg ends. The statistics callback registered above is set on
        // FFmpegKitConfig, so each call replaces the previous callback with one bound to this
        // duration.
        val session = FFmpegKit.executeWithArguments(commandList)
        // The return code selects one of three outcomes, and only SUCCESS keeps the output file.
        when (val returnCode = session.getReturnCode().getValue()) {
            ReturnCode.SUCCESS -> {
                // The first argument is true only in the cancel branch, and only success passes
                // the output path on.
                ProgressDispatcher.notifyFinished(false, output)
                // 成功日志
                logDebug("FFmpegHelper", "Command execution completed successfully.")
                // Event names are built from modeName, for example FF_PIP_Success or
                // FF_Sequence_Success.
                EventLogger.logEvent("FF_${modeName}_Success")
            }
            ReturnCode.CANCEL -> {
                // Any partial output written before the cancel is removed before listeners are
                // notified.
                deleteIfExists(output)
                ProgressDispatcher.notifyFinished(true)
                // 取消日志
                logDebug("FFmpegHelper", "Command execution cancelled by user.")
                EventLogger.logEvent("FF_${modeName}_Canceled")
            }

            else -> {
                // Every return code other than SUCCESS or CANCEL lands here, and the partial
                // output is removed the same way.
                deleteIfExists(output)
                ProgressDispatcher.notifyFinished(false)
                // 失败日志
                EventLogger.logEvent("FF_${modeName}_Failure")
                logDebug(
                    "FFmpegHelper",
                    String.format(
                        "Command execution failed with resultCode=%d and output=%s.",
                        returnCode,
                        session.getOutput()
                    )
                )
            }
        }
        // Reached after each of the three branches, so temporary files are cleared whatever the
        // outcome.
        OutputFiles.clearTempFiles()
    }

    /**
     * FFmpeg进度监听器
     *
     * @param duration 视频总时长(毫秒)
     * @param statistics FFmpeg处理统计数据
     */
    private fun onProgress(
        duration: Long,
        statistics: Statistics
    ) {
        val currentTime = statistics.getTime()
        // Progress is computed and dispatched only for a positive total duration. With zero or
        // less, no progress update is sent.
        if (duration > 0) {
            val progress = ProgressDispatcher.calculateProgress(
                currentTime,
                duration
            )
            logDebug("FFmpegHelper", "Progress:" + progress)
            // 刷新进度条
            ProgressDispatcher.notifyProgress(progress)
        }
    }

    /**
     * 构建横向拼接命令
     *
     * @param inputs           输入文件列表
     * @param output           输出文件路径
     * @param sizes            输入分辨率及输出分辨率
     * @param bitRate          视频帧码率
     * @param duration         视频时长
     */
    private fun buildHorizontalCommand(
        inputs: List<MediaEntity>,
        output: String,
        sizes: Triple<Size, Size, Size>,
        bitRate: Int,
        duration: Long
    ): List<String> {
        // sizes.third is both the pad canvas size inside the graph and the value of the -s option
        // added by buildCommandArgs.
        return buildCommandArgs(inputs, output, bitRate, duration, sizes.third) { builder ->
            val inputSize1 = sizes.first
            val inputSize2 = sizes.second
            val outputSize = sizes.third
            val input1Width = inputSize1.width
            val input1Height = inputSize1.height
            val input2Width = inputSize2.width
            val input2Height = inputSize2.height

            val outputWidth = outputSize.width
            val outputHeight = outputSize.height

            // isFlagged selects mirroring. In this mode it prepends hflip before the timestamp
            // reset and scaling.
            val isVideo1Mirrored = inputs[0].isFlagged
            val isVideo2Mirrored = inputs[1].isFlagged

            // The horizontal margin is split evenly on both sides. With output width 1920 and
            // inputs 900 and 900, paddingX = (1920-900-900)/2 = 60, so the left video starts at
            // x=60. Integer division drops an odd pixel.
            val paddingX = (outputWidth - input1Width - input2Width) / 2
            // Input 0 is padded to the full output size and becomes the canvas that input 1 is
            // overlaid on. Its vertical centring is left to FFmpeg as the expression
            // (outputHeight-input1Height)/2.
            builder.append(
                "[0:v]${if (isVideo1Mirrored) "hflip," else ""}setpts=PTS-STARTPTS," +
                        "scale=${input1Width}x${input1Height}," +
                        "pad=${outputWidth}:${outputHeight}:${paddingX}:($outputHeight-$input1Height)/2" +
                        "[left];"
            )

            // Input 1 is only scaled, because the overlay places it directly on the padded left
            // canvas.
            builder.append(
                "[1:v]${if (isVideo2Mirrored) "hflip," else ""}setpts=PTS-STARTPTS," +
                        "scale=${input2Width}x${input2Height}" +
                        "[right];"
            )

            // With the numbers above, input 1 lands at x=60+900=960. With output height 1080 and
            // input height 720, it is centred at y=(1080-720)/2=180.
            builder.append("[left][right]overlay=x=($paddingX+$input1Width):y=($outputHeight-$input2Height)/2")
        }

    }

    /**
     * 构建PIP（画中画）拼接命令
     *
     * @param inputs           输入文件列表
     * @param output           输出文件路径
     * @param sizes            输入分辨率及输出分辨率
     * @param bitRate          视频帧码率
     * @param duration         视频时长
     * @param offset           拼接时画中画偏移量
     */
    private fun buildPipCommand(
        inputs: List<MediaEntity>,
        output: String,
        sizes: Triple<Size, Size, Size>,
        bitRate: Int,
        duration: Long,
        offset: Point?
    ): List<String> {
        // sizes.first sizes the foreground from input 0, and sizes.second sizes the background
        // from input 1.
        return buildCommandArgs(inputs, output, bitRate, duration, sizes.third) { builder ->
            val foregroundWidth = sizes.first.width
            val foregroundHeight = sizes.first.height
            val backgroundWidth = sizes.second.width
            val backgroundHeight = sizes.second.height

            builder.append("[0:v]setpts=PTS-STARTPTS,scale=${foregroundWidth}x$foregroundHeight[fg];")
            builder.append("[1:v]setpts=PTS-STARTPTS,scale=${backgroundWidth}x${backgroundHeight}[bg];")
            // The foreground is drawn over the background at the offset in pixels. A null offset
            // places it at the top-left corner, 0:0.
            builder.append("[bg][fg]overlay=x=" + (offset?.x ?: 0) + ":y=" + (offset?.y ?: 0))
        }
    }

    /**
     * 构建纵向拼接命令
     *
     * @param inputs           输入文件列表
     * @param output           输出文件路径
     * @param sizes            输入分辨率及输出分辨率
     * @param bitRate          视频帧码率
     * @param duration         视频时长
     */
    private fun buildVerticalCommand(
        inputs: List<MediaEntity>,
        output: String,
        sizes: Triple<Size, Size, Size>,
        bitRate: Int,
        duration: Long
    ): List<String> {
        return buildCommandArgs(inputs, output, bitRate, duration, sizes.third) { builder ->
            val inputSize1 = sizes.first
            val inputSize2 = sizes.second
            val outputSize = sizes.third
            val input1Width = inputSize1.width
            val input1Height = inputSize1.height
            val input2Width = inputSize2.width
            val input2Height = inputSize2.height
            val outputWidth = outputSize.width
            val outputHeight = outputSize.height
            // In this mode the mirror flag adds vflip rather than the hflip used by the horizontal
            // layout.
            val isVideo1Mirrored = inputs[0].isFlagged
            val isVideo2Mirrored = inputs[1].isFlagged

            // The vertical margin is split evenly above and below. With output height 1920 and
            // inputs 800 and 800, paddingY = (1920-800-800)/2 = 160.
            val paddingY = (outputHeight - input1Height - input2Height) / 2
            builder.append(
                "[0:v]${if (isVideo1Mirrored) "vflip," else ""}setpts=PTS-STARTPTS," +
                        "scale=${input1Width}x${input1Height}," +
                        "pad=${outputWidth}:${outputHeight}:(${outputWidth}-${input1Width})/2:${paddingY}" +
                        "[top];"
            )

            builder.append(
                "[1:v]${if (isVideo2Mirrored) "vflip," else ""}setpts=PTS-STARTPTS," +
                        "scale=${input2Width}x${input2Height}" +
                        "[bottom];"
            )

            // Input 1 is placed directly under input 0, at y=160+800=960 in the example above, and
            // is centred horizontally.
            builder.append("[top][bottom]overlay=x=($outputWidth-$input2Width)/2:y=($paddingY+$input1Height)")
        }
    }


    /**
     * 构建顺序拼接合成命令
     *
     * @param inputs           输入文件列表
     * @param output           输出文件路径
     * @param size             输出分辨率
     * @param bitRate          视频帧码率
     * @param duration         总时长(毫秒)
     */
    private fun buildSequenceCommand(
        inputs: List<MediaEntity>,
        output: String,
        size: Size,
        bitRate: Int,
        duration: Long
    ): List<String> {
        return buildList<String> {
            val commandAppender = this
            val outputWidth = size.width
            val outputHeight = size.height
            // -y lets FFmpeg overwrite an existing output file without prompting.
            commandAppender.add("-y")
            commandAppender.add("-hide_banner")
            // 第一部分：处理所有常规输入文件
            val silentIndices = mutableListOf<Int>()
            inputs.forEachIndexed { index, input ->
                commandAppender.add("-i")
                // resolvePath runs before path is read. If path is still null, the !! throws a
                // NullPointerException before any command runs.
                input.resolvePath()
                commandAppender.add(input.path!!)

                // Indices of clips whose audio is dropped are collected here, in ascending order,
                // for the silent inputs added next.
                if (!input.keepsAudio) {
                    silentIndices.add(index)
                }
            }

            // 第二部分：为需要创建的静音流添加输入
            val inputCount = inputs.size

            val placeholderIndexMap = mutableMapOf<Int, Int>()

            silentIndices.forEachIndexed { placeholderIndex, streamIndex ->
                commandAppender.add("-f")
                commandAppender.add("lavfi") // 使用 Lavfi 虚拟输入
                commandAppender.add("-t")
                // The -t before -i limits the otherwise endless anullsrc source to that clip's
                // length in seconds. For example, 4500 ms becomes "4.5".
                commandAppender.add((inputs[streamIndex].duration / 1000f).toString())
                commandAppender.add("-i")
                commandAppender.add("anullsrc")
                // Silent inputs are numbered after all real inputs. For example, with 3 inputs
                // where indices 0 and 2 do not keep their audio, the anullsrc inputs become 3 and
                // 4, so placeholderIndexMap is {0→3, 2→4}.
                placeholderIndexMap[streamIndex] = placeholderIndex + inputCount
            }

            // 第三部分：构建 filter_complex
            commandAppender.add("-filter_complex")
            val filterAppender = StringBuilder()

            // 构建视频处理链
            inputs.indices.forEach { index ->
                // 对所有视频流应用相同的缩放和填充
                filterAppender.append("[${index}:v]scale=$outputWidth:$outputHeight:force_original_aspect_ratio=decrease,")
                // Each clip is scaled to fit inside the output without stretching and centred with
                // padding. For example, a 1280x720 clip in a 1080x1920 output is scaled to 1080
                // wide and the leftover height is split top and bottom. This gives every segment
                // the one frame size that concat needs.
                filterAppender.append("pad=${outputWidth}:${outputHeight}:(ow-iw)/2:(oh-ih)/2[v$index]")
                filterAppender.append(";")
            }

            // 构建音频连接部分
            inputs.forEachIndexed inputForEach@{ index, element ->
                val audioInputIndex = if (element.keepsAudio) {
                    index
                } else {
                    // This lookup always finds a value, because every index without kept audio was
                    // given a placeholder input above.
                    placeholderIndexMap[index]
                }
                // Every segment needs exactly one video and one audio pad for concat. Inputs that
                // keep their audio use their own first audio stream, and all others use their
                // mapped silent input.
                filterAppender.append("[v$index][$audioInputIndex:a:0]")
            }
            // 连接所有流
            filterAppender.append("concat=n=${inputs.size}:v=1:a=1:unsafe=1[outv][outa]")

            // The whole filter graph is passed as a single argument after -filter_complex.
            commandAppender.add(filterAppender.toString())

            // 第四部分：添加 map 选项
            commandAppender.add("-map")
            // Only the concat outputs are mapped, so the outputs contain just the joined video and
            // audio.
            commandAppender.add("[outv]")

            commandAppender.add("-map")
            commandAppender.add("[outa]")

            // 第五部分：设置其他输出参数
            commandAppender.add("-t")
            // The total duration is converted to seconds for -t. For example, 12345 ms becomes
            // "12.345", which trims the output to that length.
            commandAppender.add((duration * 1f / 1000).toString())

            commandAppender.add("-s")
            commandAppender.add("${outputWidth}:${outputHeight}")

            // One output frame rate, as the native composer writes: clips of different rates
            // otherwise leave concat's output without a usable rate, and ffmpeg never ends.
            commandAppender.add("-r")
            commandAppender.add("30")

            commandAppender.add("-b:v")
            commandAppender.add(bitRate.toString())

            commandAppender.add("-preset")
            // ultrafast is the fastest x264 preset and trades compression for encoding speed.
            commandAppender.add("ultrafast")

            // 添加输出文件路径
            commandAppender.add(output)
        }
    }

    // 抽象出通用命令构建逻辑
    private fun buildCommandArgs(
        inputs: List<MediaEntity>,
        output: String,
        bitRate: Int,
        duration: Long,
        outputSize: Size,
        filterBuilder: (StringBuilder) -> Unit
    ): List<String> {
        // inputs[0] and inputs[1] are read directly, so at least two inputs are required. Any
        // further inputs still get a -i, but the filter lambdas only refer to streams 0 and 1.
        return buildList<String> {
            val commandAppender = this
            val firstKeepsAudio = inputs[0].keepsAudio
            val secondKeepsAudio = inputs[1].keepsAudio
            commandAppender.add("-y")
            commandAppender.add("-hide_banner")

            // 添加输入文件参数
            inputs.forEach { input ->
                commandAppender.add("-i")
                input.resolvePath()
                commandAppender.add(input.path!!)
            }

            // 构建滤镜参数(使用filter_complex构建滤镜图)
            // 滤镜图的构建将通过传入的lambda表达式完成
            commandAppender.add("-filter_complex")
            val filterBuilderStr = StringBuilder()
            // The amix chain is only prepended when both inputs keep their audio. The trailing ";"
            // separates it from the video graph that the lambda appends.
            if (firstKeepsAudio && secondKeepsAudio) {
                filterBuilderStr.append("amix=inputs=2:dropout_transition=2;")
            }
            // The mode-specific video graph is appended after the optional amix chain.
            filterBuilder(filterBuilderStr)
            commandAppender.add(filterBuilderStr.toString())

            // 设置视频时长参数
            commandAppender.add("-t")
            // The output is trimmed to the given millisecond duration converted to seconds.
            commandAppender.add((duration * 1f / 1000).toString())
            // When exactly one input keeps its audio, only that input's audio is mapped into the
            // output.
            if (firstKeepsAudio && !secondKeepsAudio) {
                commandAppender.add("-map")
                commandAppender.add("0:a")
            }
            if (!firstKeepsAudio && secondKeepsAudio) {
                commandAppender.add("-map")
                commandAppender.add("1:a")
            }
            if (!firstKeepsAudio && !secondKeepsAudio) {
                // When neither input keeps its audio, no audio is written.
                commandAppender.add("-an")
            }
            // 设置视频编码相关参数
            commandAppender.add("-c:v")
            // The video encoder is named explicitly here, while buildSequenceCommand sets no -c:v.
            commandAppender.add("libx264")
            commandAppender.add("-s")
            commandAppender.add(outputSize.width.toString() + ":" + outputSize.height)
            commandAppender.add("-b:v")
            commandAppender.add(bitRate.toString())
            commandAppender.add("-preset")
            commandAppender.add("ultrafast")

            // 添加输出文件路径
            commandAppender.add(output)
        }
    }

    /**
     * 停止编码流程
     */
    fun cancelEncoding() {
        logDebug("FFmpegHelper", "Perform cancel.")
        // FFmpegKit.cancel() without a session id cancels all running sessions. A blocked
        // executeCommand then sees CANCEL and deletes its output.
        FFmpegKit.cancel()
    }

    /**
     * 导出视频
     *
     * @param mode            合成模式
     * @param inputs          输入文件列表
     * @param output          输出文件路径
     * @param duration        视频总时长(毫秒)
     * @param sizes           输入分辨率及输出分辨率
     * @param videoBitRate    视频帧码率
     * @param offset          画中画模式偏移量
     */
    fun exportVideo(
        mode: MergeMode,
        inputs: List<MediaEntity>,
        output: String,
        duration: Long,
        sizes: Triple<Size, Size, Size>,
        videoBitRate: Int,
        offset: Point?
    ) {
        // 根据合成模式构建相应的FFmpeg命令
        val (command: List<String>, modeName: String) = when (mode) {
            // Only LEFT_RIGHT_MODE and UP_DOWN_MODE are matched explicitly. Every other MergeMode
            // falls through to the picture-in-picture builder, which is the only one that uses
            // offset.
            MergeMode.LEFT_RIGHT_MODE -> Pair(
                buildHorizontalCommand(inputs, output, sizes, videoBitRate, duration),
                "Horizontal"
            )

            MergeMode.UP_DOWN_MODE -> Pair(
                buildVerticalCommand(inputs, output, sizes, videoBitRate, duration),
                "Vertical"
            )

            else -> Pair(
                buildPipCommand(inputs, output, sizes, videoBitRate, duration, offset),
                "PIP"
            )
        }
        // modeName is used only to build the EventLogger event names.
        executeCommand(command, duration, output, modeName)
    }

    /**
     * Concatenates the inputs end to end at one output size. It takes a single Size rather than
     * the Triple, and its events are named with Sequence.
     */
    fun exportSequence(
        inputs: List<MediaEntity>,
        output: String,
        duration: Long,
        size: Size,
        videoBitRate: Int
    ) {
        // 构建顺序拼接的FFmpeg命令并执行
        executeCommand(
            buildSequenceCommand(inputs, output, size, videoBitRate, duration),
            duration,
            output,
            "Sequence"
        )
    }
}
