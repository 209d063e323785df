/*
 * Declares an empty utility class with no fields or methods.
 */
package com.mellenia.taskmanager;

public class TaskManagerUtils {


}
