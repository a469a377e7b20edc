/*
 * Stores named values inside a string as segments joined by "@:@". Each segment is a name, a colon
 * and a value, and the first segment holds the plain text. Setters rewrite every matching segment
 * or append a new one. Getters return the value of the first match or the default. The file also
 * has helpers for comma-tolerant number parsing, fixed-size chunking and JSON wrapping.
 */
package com.mileria.kassa.extensions

import org.json.JSONObject

const val STRING_DELIMER = "@:@";
const val PARAM_DELIMER = ":"

fun String.removeParams() = this.split(STRING_DELIMER).let {
    if (it.isEmpty())
        ""
    else
        it[0]
};

fun String.setIntParam(name: String, value: Int): String {
    var modified = false;

    var list = this.split(STRING_DELIMER).map {
        val valueList = it.split(PARAM_DELIMER)

        var item = it;

        // A segment matches only when it splits into exactly two parts and the first part is the
        // name, so a segment whose value contains a colon is never matched.
        if (valueList.size == 2 && valueList[0] == name) {
            modified = true;
            item = valueList[0] + PARAM_DELIMER + value.toString();
        }

        item;
    }.toMutableList();

    if (!modified) {
        list.add(name + PARAM_DELIMER + value);
    }

    return list.joinToString(STRING_DELIMER)
};

fun String.getIntParam(name: String, default: Int): Int {
    var list = this.split(STRING_DELIMER)

    list.forEach {
        val valueList = it.split(PARAM_DELIMER)

        if (valueList.size == 2 && valueList[0] == name) {
            // The first match wins, and toInt throws NumberFormatException if the stored value is
            // not an integer.
            return valueList[1].toInt();
        }
    }

    return default;
};

fun String.setStringParam(name: String, value: String): String {
    var modified = false;

    var list = this.split(STRING_DELIMER).map {
        val valueList = it.split(PARAM_DELIMER)

        var item = it;

        if (valueList.size == 2 && valueList[0] == name) {
            modified = true;
            item = valueList[0] + PARAM_DELIMER + value;
        }

        item;
    }.toMutableList();

    if (!modified) {
        list.add(name + PARAM_DELIMER + value);
    }

    return list.joinToString(STRING_DELIMER)
};

fun String.getStringParam(name: String, default: String): String {
    var list = this.split(STRING_DELIMER)

    list.forEach {
        val valueList = it.split(PARAM_DELIMER)

        if (valueList.size == 2 && valueList[0] == name) {
            return valueList[1];
        }
    }

    return default;
};

/**
 * Both "1,5" and "1.5" give 1.5, and any parse failure returns 0.0 instead of throwing.
 */
fun String.toDoubleIgnoreComa(): Double {
    try {
        return  this.replace(",", ".").toDouble();
    } catch (e: Exception) {
    }

    return 0.0;
}

/**
 * Returns the remainder first and the first n characters second, so "abcde" with n 2 gives ("cde",
 * "ab").
 */
fun String.split(n: Int): Pair<String, String> = Pair(this.drop(n), this.take(n))

/**
 * Создаёт ленивую последовательность из строк, которые были получены разбиением исходной строки на несколько,
 * каждая из которых вмещает в себя не более [n] входящих в неё символов из каждой.
 *
 * Если [n] не является делителем длины строки, последняя строка в получаемой последовательности будет
 * содержать количество символов, меньшее чем [n].
 * */
fun String.chunked(n: Int): Sequence<String> =
    generateSequence(this.split(n)) {
        // The sequence stops once the remainder is empty, so "abcde" with n 2 yields "ab", "cd",
        // "e", and an empty string yields one empty string. n must be positive, because with 0 the
        // remainder never shrinks.
        if (it.first.isEmpty()) null
        else it.first.split(n)
    }.map { it.second }

/**
 * "x" with name "a" gives {"a":"x"}.
 */
fun String.toJsonString(name: String)
        = JSONObject().put(name, this).toString();
