package com.veltera.rts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.PatternSyntaxException;

/**
 * Approximate regular expression matching, for LIKE with an error count: the whole input must
 * match the expression with at most a given number of errors, each error being a character
 * inserted, left out or changed.
 * <p>
 * The expression may use literals, '.', classes [a-z] and [^...], the escapes \d \w \s (and their
 * capitals) and \t \n \r, groups ( ) and (?: ), '|', and the quantifiers * + ? {m} {m,} {m,n}; '^'
 * at the start and '$' at the end are allowed and change nothing, since the whole input is
 * matched. Anything else is a PatternSyntaxException.
 */
public class FuzzyRegexp {
	/** A state of the automaton: one character test to 'next', or empty moves to out1/out2. */
	private static final class State {
		CharTest test;
		State next;
		State out1;
		State out2;
		/**
		 * Index of this state in 'states' and in the cost arrays of isInDistance; newState sets it
		 * to the list position.
		 */
		int id;
	}

	private interface CharTest {
		boolean matches(char c);
	}

	/** A piece of the automaton under construction: its start and its dangling ends. */
	private static final class Frag {
		final State start;
		/**
		 * States whose way out is still unset; patch sets it once the following piece is known.
		 */
		final List<State> ends;

		Frag(State start, List<State> ends) {
			this.start = start;
			this.ends = ends;
		}
	}

	private final String regex;
	private final boolean caseInsensitive;
	private int pos;
	/**
	 * Every state made, in creation order, unreachable ones included; its size fixes the length of
	 * the cost arrays.
	 */
	private final List<State> states = new ArrayList<State>();
	private final State start;
	private final State accept;

	public FuzzyRegexp(String regex, boolean caseInsensitive) {
		this.regex = regex;
		this.caseInsensitive = caseInsensitive;
		// '^' is skipped only as the first character; anywhere else parseAtom rejects it as a
		// dangling meta character.
		if (regex.startsWith("^")) {
			pos = 1;
		}
		Frag f = parseAlternation();
		// '$' counts only as the very last character; parseSequence stops before it so it is never
		// read as an atom.
		if (pos < regex.length() && regex.charAt(pos) == '$' && pos == regex.length() - 1) {
			pos++;
		}
		if (pos < regex.length()) {
			throw error("unexpected character");
		}
		// The accept state has no test and no moves, so a path ends there.
		accept = newState();
		patch(f, accept);
		start = f.start;
	}

	/**
	 * Tells whether the whole input matches with at most maxErrors errors.
	 */
	public boolean isInDistance(int maxErrors, String input) {
		// cost[i] is the fewest errors with which the input read so far reaches state i; MAX_VALUE
		// means not reached. Example: regex "abc", input "abd": after 'd' the accept state costs
		// 1, so the result is true for 1 and false for 0.
		int n = states.size();
		int[] cost = new int[n];
		Arrays.fill(cost, Integer.MAX_VALUE);
		cost[start.id] = 0;
		// Before any input, reaching a state costs one error per character test skipped, so an
		// empty input against "abc" costs 3.
		close(cost, maxErrors);
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			int[] next = new int[n];
			Arrays.fill(next, Integer.MAX_VALUE);
			for (State s : states) {
				int k = cost[s.id];
				// A cost never goes down along a path, so a state already over the limit cannot
				// lead to a match.
				if (k > maxErrors) {
					continue;
				}
				// the input character is extra
				lower(next, s, k + 1);
				if (s.test != null) {
					// it matches the character test, or it is a changed one
					lower(next, s.next, s.test.matches(c) ? k : k + 1);
				}
			}
			cost = next;
			close(cost, maxErrors);
		}
		return cost[accept.id] <= maxErrors;
	}

	/**
	 * Follows the empty moves, and the character tests skipped as missing characters, until no
	 * cost goes down.
	 */
	private void close(int[] cost, int maxErrors) {
		// Repeated passes are needed: split and loop states are made after the states they lead
		// to, so one pass in id order can miss moves toward lower ids. It ends because a cost
		// changes only when it strictly drops.
		boolean changed = true;
		while (changed) {
			changed = false;
			for (State s : states) {
				int k = cost[s.id];
				if (k > maxErrors) {
					continue;
				}
				if (s.test != null) {
					// Skipping the test costs one error: a character of the expression missing
					// from the input.
					changed |= lower(cost, s.next, k + 1);
				} else {
					if (s.out1 != null) {
						changed |= lower(cost, s.out1, k);
					}
					if (s.out2 != null) {
						changed |= lower(cost, s.out2, k);
					}
				}
			}
		}
	}

	/** Lowers the cost of s to k when k is lower; true when it did. */
	private static boolean lower(int[] cost, State s, int k) {
		// Strictly lower only; an equal cost counts as no change, which lets close stop on loops.
		if (k < cost[s.id]) {
			cost[s.id] = k;
			return true;
		}
		return false;
	}

	private State newState() {
		State s = new State();
		s.id = states.size();
		states.add(s);
		return s;
	}

	private PatternSyntaxException error(String what) {
		return new PatternSyntaxException(what, regex, pos);
	}

	private static List<State> ends(State s) {
		List<State> l = new ArrayList<State>();
		l.add(s);
		return l;
	}

	/** Joins the dangling ends of f to target. */
	private static void patch(Frag f, State target) {
		// A test state leaves through next; an empty state takes out1 when free, else out2, which
		// is how opt and loop states get their way out.
		for (State s : f.ends) {
			if (s.test != null) {
				s.next = target;
			} else if (s.out1 == null) {
				s.out1 = target;
			} else {
				s.out2 = target;
			}
		}
	}

	private Frag parseAlternation() {
		Frag f = parseSequence();
		while (pos < regex.length() && regex.charAt(pos) == '|') {
			pos++;
			Frag g = parseSequence();
			// The split is made after both branches, so its moves point to lower ids; "a|b|c"
			// nests to the left as (a|b)|c.
			State split = newState();
			split.out1 = f.start;
			split.out2 = g.start;
			List<State> l = new ArrayList<State>(f.ends);
			l.addAll(g.ends);
			f = new Frag(split, l);
		}
		return f;
	}

	private Frag parseSequence() {
		Frag f = null;
		while (pos < regex.length()) {
			char c = regex.charAt(pos);
			// Stops at '|', ')' and a final '$', which the callers consume.
			if (c == '|' || c == ')' || (c == '$' && pos == regex.length() - 1)) {
				break;
			}
			Frag g = parseQuantified();
			if (f == null) {
				f = g;
			} else {
				patch(f, g.start);
				f = new Frag(f.start, g.ends);
			}
		}
		// An empty sequence, as in "a|" or "()", becomes one empty state that matches the empty
		// string.
		if (f == null) {
			State empty = newState();
			f = new Frag(empty, ends(empty));
		}
		return f;
	}

	private Frag parseQuantified() {
		// The atom's text bounds are kept so repeat can parse it again: each copy needs its own
		// states, since a fragment is linked only once.
		int atomStart = pos;
		Frag f = parseAtom();
		int atomEnd = pos;
		if (pos >= regex.length()) {
			return f;
		}
		char c = regex.charAt(pos);
		int min;
		int max;
		if (c == '*') {
			min = 0;
			max = -1;
		} else if (c == '+') {
			min = 1;
			max = -1;
		} else if (c == '?') {
			min = 0;
			max = 1;
		} else if (c == '{' && regex.indexOf('}', pos) > pos) {
			// Splitting with limit -1 keeps a trailing empty field: "{2,}" gives ["2", ""] and max
			// -1, "{2}" gives max 2, and "{,3}" fails on the empty min.
			String[] mn = regex.substring(pos + 1, regex.indexOf('}', pos)).split(",", -1);
			try {
				min = Integer.parseInt(mn[0].trim());
				max = mn.length == 1 ? min : mn[1].trim().length() == 0 ? -1 : Integer.parseInt(mn[1].trim());
			} catch (NumberFormatException e) {
				throw error("bad repetition");
			}
			if (mn.length > 2 || (max >= 0 && max < min)) {
				throw error("bad repetition");
			}
			pos = regex.indexOf('}', pos);
		} else {
			return f;
		}
		pos++;
		// a lazy or possessive mark matches the same inputs
		if (pos < regex.length() && (regex.charAt(pos) == '?' || regex.charAt(pos) == '+')) {
			pos++;
		}
		f = repeat(f, atomStart, atomEnd, min, max);
		return f;
	}

	/** Builds min to max copies (max -1: no limit) of the atom regex[from..to), the first being f. */
	private Frag repeat(Frag f, int from, int to, int min, int max) {
		int save = pos;
		List<Frag> copies = new ArrayList<Frag>();
		copies.add(f);
		// Unbounded: max(min, 1) copies, the last one looping; bounded: max copies, those from
		// index min on optional. So "a{2,4}" is a a a? a?, "a{3,}" is a a a+, and "a*" is one copy
		// entered at its loop state.
		int needed = max < 0 ? Math.max(min, 1) : Math.max(max, 1);
		for (int i = 1; i < needed; i++) {
			pos = from;
			copies.add(parseAtom());
			// Parsing the same text again must end at the same place.
			if (pos != to) {
				throw error("bad repetition");
			}
		}
		// Back to just after the quantifier.
		pos = save;
		State entry = null;
		List<State> exits = new ArrayList<State>();
		Frag result = null;
		for (int i = 0; i < copies.size(); i++) {
			Frag c = copies.get(i);
			Frag piece;
			if (max < 0 && i == copies.size() - 1) {
				// the last copy loops: once (when still needed) or any number of times
				State loop = newState();
				loop.out1 = c.start;
				patch(c, loop);
				piece = i < min ? new Frag(c.start, ends(loop)) : new Frag(loop, ends(loop));
			} else if (i >= min) {
				State opt = newState();
				// opt is also kept as an end, so patch gives it out2 to the next piece, which
				// jumps over this copy.
				opt.out1 = c.start;
				List<State> l = new ArrayList<State>(c.ends);
				l.add(opt);
				piece = new Frag(opt, l);
			} else {
				piece = c;
			}
			if (result == null) {
				result = piece;
			} else {
				patch(result, piece.start);
				result = new Frag(result.start, piece.ends);
			}
		}
		// "{0}" still built one copy; its states stay in 'states', unreachable, and an empty state
		// is returned instead.
		if (min == 0 && max == 0) {
			State empty = newState();
			return new Frag(empty, ends(empty));
		}
		return result;
	}

	private Frag parseAtom() {
		char c = regex.charAt(pos);
		if (c == '(') {
			pos++;
			// Of the "(?" forms only "(?:" is accepted.
			if (regex.startsWith("?:", pos)) {
				pos += 2;
			} else if (pos < regex.length() && regex.charAt(pos) == '?') {
				throw error("unsupported group");
			}
			Frag f = parseAlternation();
			if (pos >= regex.length() || regex.charAt(pos) != ')') {
				throw error("unclosed group");
			}
			pos++;
			return f;
		}
		CharTest test;
		if (c == '[') {
			test = parseClass();
		} else if (c == '.') {
			pos++;
			// '.' takes every character but '\n'.
			test = ch -> ch != '\n';
		} else if (c == '\\') {
			test = parseEscape();
		} else if (c == '*' || c == '+' || c == '?' || c == '{' || c == ')' || c == '^' || c == '$') {
			throw error("dangling meta character '" + c + "'");
		} else {
			pos++;
			test = literal(c);
		}
		State s = newState();
		s.test = test;
		return new Frag(s, ends(s));
	}

	private CharTest literal(char c) {
		if (caseInsensitive) {
			char lc = Character.toLowerCase(c);
			char uc = Character.toUpperCase(c);
			// The last test also takes characters that lower-case to lc, such as the Kelvin sign
			// for 'k'.
			return ch -> ch == c || ch == lc || ch == uc || Character.toLowerCase(ch) == lc;
		}
		return ch -> ch == c;
	}

	/** An escape after the backslash at pos, outside or inside a class. */
	private CharTest parseEscape() {
		pos++;
		if (pos >= regex.length()) {
			throw error("trailing backslash");
		}
		char e = regex.charAt(pos++);
		switch (e) {
		case 'd':
			return ch -> ch >= '0' && ch <= '9';
		case 'D':
			return ch -> !(ch >= '0' && ch <= '9');
		case 'w':
			return FuzzyRegexp::isWord;
		case 'W':
			return ch -> !isWord(ch);
		case 's':
			return FuzzyRegexp::isSpace;
		case 'S':
			return ch -> !isSpace(ch);
		case 't':
			return literal('\t');
		case 'n':
			return literal('\n');
		case 'r':
			return literal('\r');
		default:
			// Unknown letter or digit escapes are errors; any other escaped character stands for
			// itself, as in "\." or "\\".
			if (Character.isLetterOrDigit(e)) {
				throw error("unsupported escape \\" + e);
			}
			return literal(e);
		}
	}

	private static boolean isWord(char ch) {
		// ASCII only; other letters and digits are not word characters.
		return ch == '_' || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9');
	}

	private static boolean isSpace(char ch) {
		return ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r' || ch == '\f' || ch == 0x0B;
	}

	private CharTest parseClass() {
		pos++;
		boolean negated = false;
		if (pos < regex.length() && regex.charAt(pos) == '^') {
			negated = true;
			pos++;
		}
		List<CharTest> parts = new ArrayList<CharTest>();
		boolean first = true;
		// 'first' lets ']' right after '[' or '[^' be a member: "[]a]" holds ']' and 'a'.
		while (pos < regex.length() && (regex.charAt(pos) != ']' || first)) {
			first = false;
			char lo = regex.charAt(pos);
			if (lo == '\\') {
				int at = pos;
				CharTest t = parseEscape();
				char esc = regex.charAt(at + 1);
				// Class escapes (\d \w \s and capitals) join as tests and cannot bound a range;
				// other letter escapes have already failed in parseEscape.
				if (Character.isLetter(esc) && "tnr".indexOf(esc) < 0) {
					parts.add(t);
					continue;
				}
				// \t \n \r and escaped punctuation become plain characters that may start a range,
				// as in "[\--/]".
				lo = esc == 't' ? '\t' : esc == 'n' ? '\n' : esc == 'r' ? '\r' : esc;
			} else {
				pos++;
			}
			// A '-' just before ']' is a literal: "[a-]" holds 'a' and '-'.
			if (pos + 1 < regex.length() && regex.charAt(pos) == '-' && regex.charAt(pos + 1) != ']') {
				pos++;
				char hi = regex.charAt(pos);
				if (hi == '\\') {
					pos++;
					if (pos >= regex.length()) {
						throw error("trailing backslash");
					}
					hi = regex.charAt(pos);
				}
				pos++;
				// A reversed range such as [z-a] is an error.
				if (hi < lo) {
					throw error("bad class range");
				}
				parts.add(range(lo, hi));
			} else {
				parts.add(literal(lo));
			}
		}
		if (pos >= regex.length()) {
			throw error("unclosed character class");
		}
		pos++;
		final boolean neg = negated;
		return ch -> {
			boolean in = false;
			for (CharTest t : parts) {
				if (t.matches(ch)) {
					in = true;
					break;
				}
			}
			return in != neg;
		};
	}

	private CharTest range(char lo, char hi) {
		if (caseInsensitive) {
			// The character and both its cases are tested against the bounds, so [a-f] also takes
			// 'C'.
			return ch -> (ch >= lo && ch <= hi) || (Character.toLowerCase(ch) >= lo && Character.toLowerCase(ch) <= hi)
					|| (Character.toUpperCase(ch) >= lo && Character.toUpperCase(ch) <= hi);
		}
		return ch -> ch >= lo && ch <= hi;
	}
}
