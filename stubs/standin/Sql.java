/*
 * A stand-in for the mail server, written for this project's tests and example runs. It does not
 * rebuild that server: this is only the small part of its SQL that the library's SEARCH requests use.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SELECT "ns:a", … FROM "url" | SCOPE('shallow|deep traversal of "url"') [WHERE cond] [ORDER BY "ns:a" [ASC|DESC], …]
 * with cond built from AND, OR, NOT, parentheses, = <> != < > <= >=, LIKE, IS [NOT] NULL and literals
 * 'text', "text", numbers, True/False and CAST("…" as 'dateTime'). Keywords are case-insensitive.
 */
class Sql
{
  ArrayList select = new ArrayList(); // qualified names; empty = *
  String from;
  boolean deep;
  Object[] where;
  ArrayList order = new ArrayList();  // String[] {name, ASC|DESC}

  private final ArrayList toks = new ArrayList(); // String[] {kind q|s|o|w, text}
  private int pos;
  private static final List OPS = Arrays.asList(new String[] {"=", "<>", "!=", "<", ">", "<=", ">="});
  private static final Pattern NUM = Pattern.compile("-?\\d+(\\.\\d+)?");
  /**
   * Only shallow and deep traversal are recognised, whereas the mail server this imitates also
   * accepts a hierarchical traversal scope, which lists just the subfolders; here such a SCOPE
   * fails with "unknown SCOPE".
   */
  private static final Pattern SCOPE = Pattern.compile("(?i)(deep|shallow)\\s+traversal\\s+of\\s+\"([^\"]*)\"");

  static Sql parse(String text)
  {
    Sql q = new Sql();
    q.lex(text);
    q.word("SELECT");
    if (!q.accept("*"))
      do
        q.select.add(q.name());
      while (q.accept(","));
    q.word("FROM");
    if (q.acceptWord("SCOPE"))
    {
      q.expect("(");
      Matcher m = SCOPE.matcher(q.string());
      if (!m.find())
        throw new IllegalArgumentException("unknown SCOPE");
      q.deep = m.group(1).equalsIgnoreCase("deep");
      q.from = m.group(2);
      q.expect(")");
    }
    else
      q.from = q.string();
    if (q.acceptWord("WHERE"))
      q.where = q.or();
    if (q.acceptWord("ORDER"))
    {
      q.word("BY");
      do
      {
        String n = q.name(), dir = q.acceptWord("DESC") ? "DESC" : "ASC";
        q.acceptWord("ASC");
        q.order.add(new String[] {n, dir});
      }
      while (q.accept(","));
    }
    if (q.pos < q.toks.size())
      throw new IllegalArgumentException("unexpected " + ((String[]) q.toks.get(q.pos))[1]);
    return q;
  }

  private void lex(String s)
  {
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (Character.isWhitespace(c))
        continue;
      if (c == '"' || c == '\'')
      {
        StringBuffer b = new StringBuffer();
        int j = i + 1;
        for (;; j++)
        {
          if (j >= s.length())
            throw new IllegalArgumentException("unterminated string");
          if (s.charAt(j) == c)
          {
            if (c == '\'' && j + 1 < s.length() && s.charAt(j + 1) == '\'')
              j++;
            else
              break;
          }
          b.append(s.charAt(j));
        }
        toks.add(new String[] {c == '"' ? "q" : "s", b.toString()});
        i = j;
      }
      else if ("<>=!".indexOf(c) >= 0)
      {
        String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
        boolean pair = two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=");
        toks.add(new String[] {"o", pair ? two : String.valueOf(c)});
        i += pair ? 1 : 0;
      }
      else if ("(),*".indexOf(c) >= 0)
        toks.add(new String[] {"o", String.valueOf(c)});
      else
      {
        int j = i;
        while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "\"'<>=!(),*".indexOf(s.charAt(j)) < 0)
          j++;
        toks.add(new String[] {"w", s.substring(i, j)});
        i = j - 1;
      }
    }
  }

  private String[] next()
  {
    if (pos >= toks.size())
      throw new IllegalArgumentException("unexpected end of query");
    return (String[]) toks.get(pos++);
  }

  private boolean accept(String op)
  {
    if (pos < toks.size() && ((String[]) toks.get(pos))[0].equals("o") && ((String[]) toks.get(pos))[1].equals(op))
      return ++pos > 0;
    return false;
  }

  private boolean acceptWord(String w)
  {
    if (pos < toks.size() && ((String[]) toks.get(pos))[0].equals("w") && ((String[]) toks.get(pos))[1].equalsIgnoreCase(w))
      return ++pos > 0;
    return false;
  }

  private void expect(String op)
  {
    if (!accept(op))
      throw new IllegalArgumentException("expected " + op);
  }

  private void word(String w)
  {
    if (!acceptWord(w))
      throw new IllegalArgumentException("expected " + w);
  }

  private String name()
  {
    String[] t = next();
    if (t[0].equals("q") || t[0].equals("w"))
      return t[1];
    throw new IllegalArgumentException("expected a property name, got " + t[1]);
  }

  private String string()
  {
    String[] t = next();
    if (t[0].equals("q") || t[0].equals("s"))
      return t[1];
    throw new IllegalArgumentException("expected a string, got " + t[1]);
  }

  private Object[] or()
  {
    Object[] l = and();
    while (acceptWord("OR"))
      l = new Object[] {"OR", l, and()};
    return l;
  }

  private Object[] and()
  {
    Object[] l = not();
    while (acceptWord("AND"))
      l = new Object[] {"AND", l, not()};
    return l;
  }

  /**
   * Predicates stop at comparisons, LIKE and IS NULL, unlike the mail server's SQL, which also
   * offers full-text predicates such as CONTAINS and FREETEXT; here CONTAINS(...) is read as a
   * property name, and the "(" after it then throws "expected an operator after CONTAINS".
   */
  private Object[] not()
  {
    if (acceptWord("NOT"))
      return new Object[] {"NOT", not()};
    if (accept("("))
    {
      Object[] e = or();
      expect(")");
      return e;
    }
    String n = name();
    if (acceptWord("LIKE"))
      return new Object[] {"LIKE", n, string()};
    if (acceptWord("NOT"))
    {
      word("LIKE");
      return new Object[] {"NOT", new Object[] {"LIKE", n, string()}};
    }
    if (acceptWord("IS"))
    {
      boolean negated = acceptWord("NOT");
      word("NULL");
      return new Object[] {"NULL", n, Boolean.valueOf(negated)};
    }
    String[] op = next();
    if (!op[0].equals("o") || !OPS.contains(op[1]))
      throw new IllegalArgumentException("expected an operator after " + n);
    return new Object[] {"CMP", n, op[1], literal()};
  }

  /** {text, kind}: kind s = string, d = date, b = boolean ("1"/"0"), n = number */
  private String[] literal()
  {
    String[] t = next();
    if (!t[0].equals("w"))
      return new String[] {t[1], "s"};
    if (t[1].equalsIgnoreCase("True") || t[1].equalsIgnoreCase("False"))
      return new String[] {t[1].equalsIgnoreCase("True") ? "1" : "0", "b"};
    if (t[1].equalsIgnoreCase("CAST"))
    {
      expect("(");
      String v = string();
      word("AS");
      String type = string();
      expect(")");
      return new String[] {v, type.toLowerCase().startsWith("date") ? "d" : "s"};
    }
    if (NUM.matcher(t[1]).matches())
      return new String[] {t[1], "n"};
    throw new IllegalArgumentException("unexpected " + t[1]);
  }

  // ---------------------------------------------------------------- evaluation

  boolean matches(Store st, Store.Node n)
  {
    return where == null || test(where, st, n);
  }

  private static boolean test(Object[] c, Store st, Store.Node n)
  {
    String k = (String) c[0];
    if (k.equals("AND"))
      return test((Object[]) c[1], st, n) && test((Object[]) c[2], st, n);
    if (k.equals("OR"))
      return test((Object[]) c[1], st, n) || test((Object[]) c[2], st, n);
    if (k.equals("NOT"))
      return !test((Object[]) c[1], st, n);
    String[] name = Store.split((String) c[1]);
    Object v = st.get(n, name[0], name[1]);
    List vals = v == null ? new ArrayList() : v instanceof List ? (List) v : Arrays.asList(new Object[] {v});
    if (k.equals("NULL"))
      return vals.isEmpty() == !((Boolean) c[2]).booleanValue();
    for (int i = 0; i < vals.size(); i++)
    {
      String s = String.valueOf(vals.get(i));
      if (k.equals("LIKE") ? like(s, (String) c[2]) : holds((String) c[2], compare(s, (String[]) c[3], name[1])))
        return true;
    }
    return false;
  }

  private static boolean holds(String op, int c)
  {
    return op.equals("=") ? c == 0 : op.equals("<>") || op.equals("!=") ? c != 0 : op.equals("<") ? c < 0
        : op.equals(">") ? c > 0 : op.equals("<=") ? c <= 0 : c >= 0;
  }

  private static boolean like(String s, String pattern)
  {
    StringBuffer re = new StringBuffer();
    for (int i = 0; i < pattern.length(); i++)
    {
      char c = pattern.charAt(i);
      re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
    }
    return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(s).matches();
  }

  /** Booleans, then dates (a CAST, a date property, or two date texts), numbers, else text ignoring case. */
  static int compare(String a, String[] lit, String local)
  {
    String b = lit[0];
    if (lit[1].equals("b"))
      return Boolean.compare(a.trim().equals("1") || a.trim().equalsIgnoreCase("true"), b.equals("1"));
    Long x = Store.parseDate(a), y = Store.parseDate(b);
    if (x != null && y != null)
      return x.compareTo(y);
    if ((lit[1].equals("d") || Store.DATE_PROPS.contains(local.toLowerCase())) && (x != null || y != null))
      return x == null ? -1 : 1;
    if (NUM.matcher(a.trim()).matches() && NUM.matcher(b.trim()).matches())
      return Double.compare(Double.parseDouble(a.trim()), Double.parseDouble(b.trim()));
    return a.compareToIgnoreCase(b);
  }

  /** Sorts by ORDER BY (stable); a missing value sorts first when ascending. */
  void sort(final Store st, List items)
  {
    for (int k = order.size() - 1; k >= 0; k--)
    {
      final String[] o = (String[]) order.get(k);
      final String[] name = Store.split(o[0]);
      items.sort((p, q) -> {
        String a = Store.str(st.get((Store.Node) p, name[0], name[1])), b = Store.str(st.get((Store.Node) q, name[0], name[1]));
        int c = a == null ? (b == null ? 0 : -1) : b == null ? 1 : compare(a, new String[] {b, "s"}, name[1]);
        return o[1].equals("DESC") ? -c : c;
      });
    }
  }
}
