/*
 * Checks what SourceParser extracts from Python and Java source, and how Language picks a parser
 * for a file. Each parse is flattened into one string per symbol, block or call, so a whole list
 * can be compared at once. The symbol strings hold the id, name, owner, line span, callable flag
 * and signature. The block strings hold a function's steps with their kinds, spans, titles and
 * first source line. The call strings hold the calling symbol's id, the line, and the receiver and
 * name.
 */
package com.altatix.sourceparser

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class SourceParserTest {
    private fun symbols(s: ParsedSource) = s.symbols.map { "${it.id} ${it.name} ${it.owner} ${it.startLine}-${it.endLine} ${it.callable} ${it.signature}" }

    private fun blocks(s: ParsedSymbol) = s.blocks.map { "${it.kind} ${it.line}-${it.endLine} ${it.title} | ${it.text}" }

    private fun calls(s: ParsedSource) = s.calls.map { "${it.callerId} ${it.line} ${it.receiver}.${it.name}" }

    @Test
    fun `python symbols, blocks and calls`() {
        val src = """
            class Repo:
                def save(self, x):
                    if x > 1:
                        self.save(1)
                    else:
                        raise ValueError(x)
                    for i in range(x):
                        pass
                    match x:
                        case 1:
                            pass
                        case _:
                            pass
                    try:
                        repo.save()
                    except E:
                        pass
                    return x
        """.trimIndent()
        val parsed = SourceParser.parse("p.py", Language.PYTHON, src)
        // Ids join the path, the qualified name and the kind with "#". The class is not callable,
        // and the method is owned by Repo and runs to the file's last line.
        assertEquals(
            listOf(
                "p.py#Repo#class Repo null 1-18 false class Repo:",
                "p.py#Repo.save#method save Repo 2-18 true def save(self, x):",
            ),
            symbols(parsed),
        )
        // The function's first block is an entry spanning it whole. The else arm and the except
        // clause get no block of their own, though the statements inside them do. Each of a
        // match's cases is its own branch.
        assertEquals(
            listOf(
                "entry 2-18 save | def save(self, x):",
                "branch 3-6 If x > 1 | if x > 1:",
                "statement 4-4 self.save(1) | self.save(1)",
                "throw 6-6 Raise | raise ValueError(x)",
                "loop 7-8 For i in range(x) | for i in range(x):",
                "statement 8-8 pass | pass",
                "branch 9-13 Match x | match x:",
                "branch 10-11 Case 1 | case 1:",
                "statement 11-11 pass | pass",
                "branch 12-13 Case _ | case _:",
                "statement 13-13 pass | pass",
                "branch 14-17 Try | try:",
                "statement 15-15 repo.save() | repo.save()",
                "statement 17-17 pass | pass",
                "return 18-18 Return | return x",
            ),
            blocks(parsed.symbols[1]),
        )
        // Bare calls have a null receiver. The ValueError constructor and the range call in the
        // for header both count as calls.
        assertEquals(
            listOf(
                "p.py#Repo.save#method 4 self.save",
                "p.py#Repo.save#method 6 null.ValueError",
                "p.py#Repo.save#method 7 null.range",
                "p.py#Repo.save#method 15 repo.save",
            ),
            calls(parsed),
        )
    }

    @Test
    fun `java symbols, blocks and calls`() {
        val src = """
            class Svc {
                Svc(Repo repo) { this.repo = repo; }
                @Override
                public int run(int x) throws IOException {
                    if (x > 0) return x;
                    else if (x < -1) {
                        log(x);
                    } else {
                        throw new IOException("neg");
                    }
                    while (x < 10) x++;
                    switch (x) {
                        case 1: repo.save(x); break;
                        default: x = 0;
                    }
                    try {
                        repo.flush(() -> go());
                    } catch (Exception e) {}
                    return x;
                }
                void run(String s) {}
                interface Repo { void save(int x); }
                enum Mode { A }
                record P(int a) {}
            }
        """.trimIndent()
        val parsed = SourceParser.parse("S.java", Language.JAVA, src)
        // The second run overload gets "#2" added to its id. The constructor is callable, and so
        // is the interface's bodiless save. The run signature keeps its annotation and spans two
        // lines.
        assertEquals(
            listOf(
                "S.java#Svc#class Svc null 1-25 false class Svc",
                "S.java#Svc.Svc#constructor Svc Svc 2-2 true Svc(Repo repo)",
                "S.java#Svc.run#method run Svc 3-20 true @Override\n    public int run(int x) throws IOException",
                "S.java#Svc.run#method#2 run Svc 21-21 true void run(String s)",
                "S.java#Svc.Repo#interface Repo Svc 22-22 false interface Repo",
                "S.java#Svc.Repo.save#method save Repo 22-22 true void save(int x);",
                "S.java#Svc.Mode#enum Mode Svc 23-23 false enum Mode",
                "S.java#Svc.P#record P Svc 24-24 false record P(int a)",
            ),
            symbols(parsed),
        )
        // The else-if is an arm of the outer if; the lambda gets no block of its own, nor does what a one-line block
        // holds, while the return on the first line of the if that spans lines 5 to 10 does.
        assertEquals(
            listOf(
                "entry 3-20 run | @Override",
                "branch 5-10 If x > 0 | if (x > 0) return x;",
                "return 5-5 Return | return x;",
                "statement 7-7 log(x); | log(x);",
                "throw 9-9 Throw | throw new IOException(\"neg\");",
                "loop 11-11 While x < 10 | while (x < 10) x++;",
                "branch 12-15 Match x | switch (x) {",
                "branch 13-13 Case 1 | case 1: repo.save(x); break;",
                "branch 14-14 Case default | default: x = 0;",
                "branch 16-18 Try | try {",
                "statement 17-17 repo.flush(() -> go()); | repo.flush(() -> go());",
                "return 19-19 Return | return x;",
            ),
            blocks(parsed.symbols[2]),
        )
        // new IOException is recorded as a call to IOException, and the lambda's go() is recorded
        // as a call from run on the lambda's line.
        assertEquals(
            listOf(
                "S.java#Svc.run#method 7 null.log",
                "S.java#Svc.run#method 9 null.IOException",
                "S.java#Svc.run#method 13 repo.save",
                "S.java#Svc.run#method 17 repo.flush",
                "S.java#Svc.run#method 17 null.go",
            ),
            calls(parsed),
        )
    }

    @Test
    fun `forFile reads the extension, else a python shebang`() {
        // A known extension decides the language without reading content, which is why these
        // readers would throw if called.
        assertEquals(Language.PYTHON, Language.forFile("a.py") { error("read") })
        assertEquals(Language.JAVA, Language.forFile("A.java") { error("read") })
        // A file with no extension is judged by its Python shebang.
        assertEquals(Language.PYTHON, Language.forFile("tool") { "#!/usr/bin/env python3\nprint(1)" })
        assertEquals(null, Language.forFile("tool") { "#!/bin/sh\n" })
        // An extension that is neither Python nor Java gives null even when a Python shebang is
        // present.
        assertEquals(null, Language.forFile("a.rb") { "#!/usr/bin/env python3\n" })
    }

    @Test
    fun `a syntax error throws`() {
        // A syntax error throws IllegalStateException rather than returning a partial parse.
        assertThrows(IllegalStateException::class.java) { SourceParser.parse("a.py", Language.PYTHON, "def f(:\n    pass\n") }
    }
}
