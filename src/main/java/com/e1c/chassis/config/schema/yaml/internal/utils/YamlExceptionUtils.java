/*
 * Turns a SnakeYAML exception into a one-line message for the user. For a marked exception it
 * walks down the chain of marked causes to the innermost one and takes that one's problem mark as
 * a one-based row and column. The problem text, however, comes from the outermost exception. If no
 * position is found, it falls back to the exception's own message.
 */
package com.e1c.chassis.config.schema.yaml.internal.utils;

import org.yaml.snakeyaml.error.Mark;
import org.yaml.snakeyaml.error.MarkedYAMLException;
import org.yaml.snakeyaml.error.YAMLException;

public final class YamlExceptionUtils
{
	/**
	 * Produces text such as "problem:, row=3, column=5".
	 */
	private static final String MESSAGE_ROW_COLUMN_TEMPLATE = "%s:, row=%s, column=%s";

	private static final String MESSAGE_TEMPLATE = "%s";

	public static String getMessage(YAMLException e)
	{
		if (e instanceof MarkedYAMLException)
		{
			RowColumn rowColumn = getRowColumnInException((MarkedYAMLException) e);
			if (rowColumn != null)
			{
				return String
					.format(
						MESSAGE_ROW_COLUMN_TEMPLATE,
						((MarkedYAMLException) e).getProblem(),
						rowColumn.getRow(),
						rowColumn.getColumn());
			}
		}

		// Used for unmarked exceptions and for marked ones without a problem mark; a null message
		// is formatted as "null".
		return String.format(MESSAGE_TEMPLATE, e.getMessage());
	}

	private YamlExceptionUtils()
	{
		//NOP
	}

	// Walks to the innermost marked cause; returns null when it has no problem mark
	private static RowColumn getRowColumnInException(MarkedYAMLException ex)
	{
		while (true)
		{
			// Keeps descending only while the cause is itself a marked exception; the first other
			// cause stops the walk.
			if (ex.getCause() != null && ex.getCause() instanceof MarkedYAMLException)
			{
				ex = (MarkedYAMLException) ex.getCause();
			}
			else
			{
				Mark mark = ex.getProblemMark();
				if (mark != null)
				{
					return new RowColumn(mark.getLine() + 1, mark.getColumn() + 1);
				}
				return null;
			}
		}
	}

	/**
	 * Immutable pair of one-based row and column values.
	 */
	private static class RowColumn
	{
		RowColumn(int row, int column)
		{
			this.row = row;
			this.column = column;
		}

		public int getRow()
		{
			return row;
		}

		public int getColumn()
		{
			return column;
		}

		@Override
		public String toString()
		{
			return "RowColumn{" +
				"row=" + row +
				", column=" + column +
				'}';
		}

		private int row;

		private int column;
	}
}
