/*
 * Indexes strings by mapping each character to one of four classes and encoding a string's first
 * six classes at most as a number, then walks a query through that index allowing up to k errors.
 * index records every prefix number in stateSet and files each string under its final number in
 * dataStore. query keeps, position by position, a set of (state, cost) pairs reached by match,
 * mismatch, deletion and insertion steps and prints each set, without reading dataStore. The
 * constructor indexes five fixed names and queries with two errors allowed.
 */
package hu.garvotor.core.align;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class SSI {

    ArrayList<String> stringSet = new ArrayList<String>();
    /**
     * cmax is both the number of classes and the base of the state numbers; classes 1 to 4 act as
     * digits, so distinct class sequences get distinct numbers.
     */
    int cmax = 4;
    /**
     * Only the first indmax characters of an indexed string or of a query are used.
     */
    int indmax = 6;
    /**
     * Every prefix state of every indexed string, including the root 0; index sorts it.
     */
    ArrayList<Integer> stateSet = new ArrayList<Integer>();
    /**
     * One final state per indexed string, so a state repeats when two strings share their first
     * six classes.
     */
    ArrayList<Integer> acceptingStateSet = new ArrayList<Integer>();
    /**
     * Maps a final state to the strings that end there.
     */
    HashMap<Integer, ArrayList<String>> dataStore = new HashMap<Integer, ArrayList<String>>();
    ArrayList<Character> alphabet = new ArrayList<Character>();

    public static void main(String[] args) {
        new SSI();
    }

    public SSI() {
        this.stringSet.add("Müller");
        this.stringSet.add("Mueller");
        this.stringSet.add("Muentner");
        this.stringSet.add("Muster");
        this.stringSet.add("Mustermann");

        this.alphabet.add('M');
        this.alphabet.add('r');
        this.alphabet.add('s');
        this.alphabet.add('u');
        this.alphabet.add('ü');
        this.alphabet.add('m');
        this.alphabet.add('e');
        this.alphabet.add('n');
        this.alphabet.add('a');
        this.alphabet.add('l');
        this.alphabet.add('t');

        index();

        query("Mustre", 2);
    }

    /**
     * Returns -1 for any character outside the four classes.
     */
    public int mapping(char c) {
        if (c == 'u' || c == 'm' || c == 'ü') {
            return 2;
        }
        if (c == 'M' || c == 'r' || c == 's') {
            return 1;
        }
        if (c == 'e' || c == 'a' || c == 'n') {
            return 3;
        }
        if (c == 'l' || c == 't') {
            return 4;
        }
        return -1;
    }

    public void index() {
        System.out.println("index");
        this.stateSet.add(0);
        for (String str : this.stringSet) {
            int state = 0;
            int pos = 0;
            for (pos = 0; pos < Math.min(str.length(), indmax); pos++) {
                // For Muster the classes 1, 2, 1, 4, 3, 1 give states 1, 6, 25, 104, 419 and 1677;
                // Mustermann is cut to the same six letters and also reaches 1677, so dataStore
                // holds both under that key.
                state = state * this.cmax + mapping(str.charAt(pos));
                if (!this.stateSet.contains(state)) {
                    this.stateSet.add(state);
                }
            }
            this.acceptingStateSet.add(state);
            if (!this.dataStore.containsKey(state)) {
                this.dataStore.put(state, new ArrayList<>());
            }
            this.dataStore.get(state).add(str);
        }
        Collections.sort(this.stateSet);
        System.out.println("dataStore " + this.dataStore);

        System.out.println("stateSet " + this.stateSet);
    }

    public void query(String q, int k) {
        ArrayList<Transition> S = new ArrayList<Transition>();
//initialize the set of start states S
        for (int i = 0; i <= 2; i++) {
            for (char c : this.alphabet) {
                int init = i * mapping(c);
                if (this.stateSet.contains(init)) {
                    Transition temp = new Transition(init, i);
                    if (!S.contains(temp)) {
                        S.add(temp);
                    }
                }
            }
        }

        System.out.println(S);
        for (int pos = 0; pos < Math.min(q.length(), this.indmax); pos++) {
            ArrayList<Transition> Snext = new ArrayList<Transition>();//init S' for the next position
            for (Transition curr_s : S) {//curr_s<state, error>
                ArrayList<Transition> SnextC = new ArrayList<Transition>();//initialize C set to apply  δ1 transitions
//record the δ2 (deletion) transition
                if (curr_s.cost + 1 <= k) {//if cost is lower than maximum cost
                    // A deletion uses up the query character but stays in the same state.
                    Transition toAdd = new Transition(curr_s.state, curr_s.cost + 1);
                    System.out.println("del " + toAdd);
                    addTransition(SnextC, toAdd);
                }
//record the  δ1 transitions
                for (int i = 1; i <= this.cmax; i++) {
                    // The children of a state are state * cmax + 1 up to state * cmax + cmax, one
                    // per class.
                    int stateS = curr_s.state * this.cmax + i;
                    if (this.stateSet.contains(stateS)) {//if there is state s in stateset
                        // In Mustre, position 0 is M, class 1, so from <0, 0> the child 1 matches
                        // and becomes <1, 0>.
                        if (i == mapping(q.charAt(pos))) {//there is a match, no new cost
                            addTransition(SnextC, new Transition(stateS, curr_s.cost));
                            System.out.println("match  " + curr_s + " -> " + new Transition(stateS, curr_s.cost));
                        } else if (curr_s.cost + 1 <= k) {//there is mismatch
                            addTransition(SnextC, new Transition(stateS, curr_s.cost + 1));
                            System.out.println("mismatch " + new Transition(stateS, curr_s.cost + 1));
                        }
                    }
                }
//process δ3 transitions
                ArrayList<Transition> SnextCInsz = new ArrayList<Transition>();
                // Each insertion extends the prefix of a state in SnextC, or of one made by an earlier
                // insertion, by one class at cost + 1.
                for (int j = 0; j < SnextC.size() + SnextCInsz.size(); j++) {
                    Transition prev = j < SnextC.size() ? SnextC.get(j) : SnextCInsz.get(j - SnextC.size());
                    for (int c = 0; c < this.alphabet.size(); c++) {
                        // Several alphabet characters share a class and give the same newState;
                        // addTransition keeps one entry for it.
                        int newState = prev.state * this.cmax + mapping(this.alphabet.get(c));
                        if (prev.cost + 1 <= k && this.stateSet.contains(newState)) {
                            Transition toAdd = new Transition(newState, prev.cost + 1);
                            System.out.println("ins " + toAdd);
                            addTransition(SnextCInsz, toAdd);
                        }
                    }
                }
                // Merging through addTransition leaves Snext with one pair per state, at its
                // lowest cost over all current states.
                for (Transition t : SnextC) {
                    addTransition(Snext, t);
                }
                for (Transition t : SnextCInsz) {
                    addTransition(Snext, t);
                }
            }
            // Only the first indmax query positions are processed; S holds the pairs after the
            // last one.
            S = Snext;
            System.out.println(pos + " S: " + S);
        }
    }

    /**
     * A state of the index paired with the number of errors spent to reach it.
     */
    public class Transition {

        int cost;
        int state;

        public Transition(int state, int cost) {
            this.cost = cost;
            this.state = state;
        }

        @Override
        public boolean equals(Object obj) {
            Transition t = (Transition) obj;
            return t.cost == this.cost && t.state == this.state;
        }

        @Override
        public String toString() {
            return "<" + this.state + ", " + this.cost + ">";
        }
    }

    /**
     * In lists built through it, keeps one pair per state: a new pair is dropped if an existing
     * one is as cheap, and an existing pair with a higher cost is lowered in place instead of
     * adding a second.
     */
    public void addTransition(ArrayList<Transition> tr, Transition t) {
        boolean add = true;
        for (Transition curr : tr) {
            if (curr.state == t.state) {
                if (curr.cost <= t.cost) {
                    add = false;
                    break;
                } else if (curr.cost > t.cost) {
                    curr.cost = t.cost;
                    add = false;
                }
            }
        }
        if (add) tr.add(t);
    }
}
