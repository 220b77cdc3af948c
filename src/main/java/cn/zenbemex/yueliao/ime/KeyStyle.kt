/*
 * Three visual kinds of key, declared without fields or behavior.
 */
package cn.zenbemex.yueliao.ime

enum class KeyStyle { NORMAL, FUNCTION, PRIMARY }
