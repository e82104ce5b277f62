/*
 * Replaces the TextView's own text painting with a hand-drawn pass that justifies wrapped lines.
 * onDraw walks the lines of the existing layout and moves a baseline down by a line height taken
 * from the font metrics. It hands each line that needs stretching to drawScaledText, which draws
 * the line one character at a time with equal extra spacing. The last line, and lines ending in a
 * newline, are drawn as they are. drawScaledText reads the baseline and width fields that onDraw
 * sets, so it is only meaningful when called from inside that loop.
 */
package com.lanrivio.memberapp.components

import android.content.Context
import android.graphics.Canvas
import android.text.StaticLayout
import android.util.AttributeSet
import android.widget.TextView

class ChineseTextView(context: Context, attrs: AttributeSet) : TextView(context, attrs) {

    /**
     * Baseline of the line being drawn. It is reset and advanced by onDraw and read by
     * drawScaledText.
     */
    private var mLineY: Float = 0.toFloat()

    /**
     * Target width for justified lines. It is recomputed at the start of each onDraw.
     */
    private var mViewWidth: Int = 0


    /**
     * super.onDraw is never called, so the text appears only as drawn here.
     */
    override fun onDraw(canvas: Canvas?) {
        paint.color = currentTextColor
        paint.drawableState = drawableState

        // Lines are drawn and justified inside the padding.
        mViewWidth = measuredWidth - paddingLeft - paddingRight
        val text = text.toString()
        mLineY = paddingTop.toFloat()
        // The first baseline sits one text size below the top padding.
        mLineY += textSize.toInt()
        val layout = layout
        // layout 不太可能为空.
        if (layout == null) return
        val fontMetrics = paint.fontMetrics
        // Line height is the ascent-to-descent span rounded up, scaled and offset by the layout's
        // spacing, then truncated. For example, a 40.3px span gives 41; times 1.2 is 49.2; plus 0
        // gives 49.
        val textHeight = (Math.ceil((fontMetrics.descent - fontMetrics.ascent).toDouble()).toInt() * layout.spacingMultiplier + layout.spacingAdd).toInt()
        val lineCount = layout.lineCount
        for (i in 0 until lineCount) {
            val lineStart = layout.getLineStart(i)
            val lineEnd = layout.getLineEnd(i)
            val lineWidth = StaticLayout.getDesiredWidth(text, lineStart, lineEnd, paint)

            val line = text.substring(lineStart, lineEnd)


            if (i < layout.lineCount - 1) {
                // Only a non-empty line that does not end in a newline is stretched, so each
                // paragraph's final line keeps natural spacing.
                if (needScale(line)) {
                    drawScaledText(canvas, lineStart, line, lineWidth)
                } else {
                    canvas?.drawText(line, paddingLeft.toFloat(), mLineY, paint)
                }
            } else {
                // 最后一行左对齐就行.
                canvas?.drawText(line, paddingLeft.toFloat(), mLineY, paint)
            }
            mLineY += textHeight
        }
    }

    private fun drawScaledText(
        canvas: Canvas?,
        lineStart: Int,
        line: String,
        lineWidth: Float
    ) {
        var x = paddingLeft.toFloat()
        var line = line
        val start: Int
        if (isFirstLineOfParagraph(lineStart, line)) {
            val blank1 = ""
            canvas?.drawText(blank1, x, mLineY, paint)
            x = x + StaticLayout.getDesiredWidth(blank1, paint)
            line = line.substring(3)
            start = 0
        } else {
            start = 0
        }

        // gap is the number of spaces between the characters actually drawn, one fewer than their
        // count.
        var gap: Int
        gap = line.length - 1

        var i = start
        val length = line.length
        // Two leading ideographic spaces are drawn as a single indent and skipped by the loop, so
        // they are left out of gap.
        if (line.length > 2 && line[0] == '\u3000' && line[1] == '\u3000') {
            i = 2
            gap -= 2

            val tempTxt = line.substring(0, 2)
            val blankWidth = StaticLayout.getDesiredWidth(tempTxt, paint)

            x += blankWidth

        }

        // 剩余距离的算法--->矩形整体宽度 - 每一行的长度与矩形宽度的比。。再除以总字数
        val spacing = (mViewWidth - lineWidth) / gap
        while (i < length) {
            val c = line[i]
            val cw = c.toString()
            val cWidth = StaticLayout.getDesiredWidth(cw, paint)
            canvas?.drawText(cw, x, mLineY, paint)
            x += cWidth + spacing     //注意加一个间隙
            i++
        }
    }

    private fun isFirstLineOfParagraph(lineStart: Int, line: String): Boolean {
        //这里利用特殊的字符间距来判断是不是开头
        if (line.length > 3) {
            if (line[0].toString() == "" && line[1].toString() == "") {
                return true
            }
        }
        return false
    }

    /**
     * An empty line returns false before indexing, so line.length - 1 is never -1.
     */
    private fun needScale(line: String): Boolean {
        if (line.isEmpty())
            return false
        else
            return line[line.length - 1] != '\n'
    }

}
