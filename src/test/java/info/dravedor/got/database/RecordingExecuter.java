package info.dravedor.got.database;

import info.dravedor.got.jdbc.JDBCExecuter;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;

/**
 * Test double of the JDBC layer, for the servers that cannot be had here. It records every
 * statement sent through execute, and every query with its arguments ("sql [arg, ...]"). Each
 * query gets the rows of the first answer whose fragment it contains, as a CachedRowSet handed to
 * the class's own ResultSetExtractor; an answer given with answerOnce is used up by one query. A
 * query that no answer matches gets no rows.
 */
class RecordingExecuter extends JDBCExecuter {

    final List<String> executed = new ArrayList<>();
    final List<String> queried = new ArrayList<>();
    private final List<Answer> answers = new ArrayList<>();

    RecordingExecuter() {
        // A data source with no driver or URL; the calls this double overrides never reach it.
        super(new SimpleDriverDataSource());
    }

    /** Answers every query containing fragment with the given comma-separated columns and rows. */
    RecordingExecuter answer(String fragment, String columns, Object[]... rows) {
        answers.add(new Answer(fragment, columns.split(","), rows, false));
        return this;
    }

    RecordingExecuter answerOnce(String fragment, String columns, Object[]... rows) {
        answers.add(new Answer(fragment, columns.split(","), rows, true));
        return this;
    }

    static Object[] row(Object... values) {
        return values;
    }

    @Override
    public void execute(String sql) {
        // Recorded, never run, so tests compare the exact SQL text, spaces included.
        executed.add(sql);
    }

    @Override
    public <T> T query(String sql, ResultSetExtractor<T> resultSetExtractor) {
        // No-argument queries share the path below and are recorded without a bracket suffix.
        return query(sql, new Object[0], resultSetExtractor);
    }

    @Override
    public <T> T query(String sql, Object[] args, ResultSetExtractor<T> resultSetExtractor) {
        // Arguments are appended in Arrays.toString form, e.g. "... [BAcct, Code]"; test fragments
        // rely on this exact spelling, opening bracket included.
        String statement = args.length == 0 ? sql : sql + " " + Arrays.toString(args);
        queried.add(statement);
        try {
            CachedRowSet rowSet = RowSetProvider.newFactory().createCachedRowSet();
            // The first match wins, in the order answers were added, so a narrower fragment must
            // be added before a wider one that would also match.
            for (Iterator<Answer> it = answers.iterator(); it.hasNext(); ) {
                Answer answer = it.next();
                if (statement.contains(answer.fragment)) {
                    if (answer.once) {
                        // A once-answer is removed when used, so the next matching query falls
                        // through to a later answer or gets no rows.
                        it.remove();
                    }
                    answer.fill(rowSet);
                    break;
                }
            }
            // With no match the row set has no metadata and no rows.
            return resultSetExtractor.extractData(rowSet);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Answer {

        final String fragment;
        final String[] columns;
        final Object[][] rows;
        final boolean once;

        Answer(String fragment, String[] columns, Object[][] rows, boolean once) {
            this.fragment = fragment;
            this.columns = columns;
            this.rows = rows;
            this.once = once;
        }

        void fill(CachedRowSet rowSet) throws SQLException {
            RowSetMetaDataImpl metaData = new RowSetMetaDataImpl();
            metaData.setColumnCount(columns.length);
            for (int i = 1; i <= columns.length; i++) {
                metaData.setColumnName(i, columns[i - 1]);
                // JAVA_OBJECT lets updateObject take any value a test gives; every column is
                // nullable so null defaults can be stored.
                metaData.setColumnType(i, Types.JAVA_OBJECT);
                metaData.setNullable(i, ResultSetMetaData.columnNullable);
            }
            rowSet.setMetaData(metaData);
            for (Object[] row : rows) {
                rowSet.afterLast();
                rowSet.moveToInsertRow();
                for (int i = 1; i <= row.length; i++) {
                    rowSet.updateObject(i, row[i - 1]);
                }
                rowSet.insertRow();
                rowSet.moveToCurrentRow();
            }
            // Puts the cursor before the first row so the extractor's first next() reads row one.
            rowSet.beforeFirst();
        }
    }
}
