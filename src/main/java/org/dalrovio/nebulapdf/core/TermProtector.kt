/*
 * Shields text from translation: protect runs a fixed list of technical patterns, then the
 * glossary pattern, then (only on text that is not mostly uppercase) an acronym pattern, replacing
 * each match with an indexed placeholder and recording the original in a list. The translated
 * string and that list go to restore, which swaps placeholders back and appends any term whose
 * placeholder did not survive. isFullyTechnical reuses protect to decide whether anything
 * translatable is left.
 */
package org.dalrovio.nebulapdf.core

/**
 * Keeps terms that should NOT be translated — brands, code identifiers, paths,
 * URLs, versions and common acronyms — and is careful not to neutralise whole
 * sentences.
 *
 * It replaces each protected span with a stable placeholder (`{{0}}`, `{{1}}`, …)
 * before translation, remembers the mapping, and [restore] puts the original
 * text back in the output.
 *
 * Notes on accuracy:
 *  - Matches are only ever complete tokens/phrases, never the middle of a word.
 *  - Placeholders use braces; [restore] tolerates extra braces and spacing
 *    around the index.
 *  - Glossary terms are word-bounded; caps-acronym detection is skipped on
 *    *highly uppercase* lines (ALL-CAPS headings), where every word would
 *    otherwise look like an acronym.
 */
class TermProtector(glossary: Collection<String>) {

    /**
     * Masked text plus the originals; the term at index i of saved is the one written as {{i}} in
     * text.
     */
    class Protected(val text: String, val saved: List<String>)

    /**
     * Built once from the glossary; null when no non-blank term remains, in which case protect
     * skips the glossary pass.
     */
    private val glossaryRegex: Regex? = run {
        val terms = glossary.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
            .sortedByDescending { it.length }   // longest first → phrase before its parts
        if (terms.isEmpty()) null else {
            // Each term is quoted literally, but every space becomes \s+, so reverse shell also
            // matches across several spaces or a line break; the second replace drops empty quote
            // pairs. The optional s or es suffix lets plurals such as exploits match.
            val alt = terms.joinToString("|") { Regex.escape(it).replace(" ", """\E\s+\Q""").replace("""\Q\E""", "") }
            // letters/numbers only as boundaries so a trailing '+' / '#' still matches,
            // while "stable" still won't match "table".
            Regex("""(?<![\p{L}\p{N}_])(?:$alt)(?:s|es)?(?![\p{L}\p{N}_])""", RegexOption.IGNORE_CASE)
        }
    }

    /**
     * Applied in list order, so a URL, email or path is saved whole before narrower patterns later
     * in the list (snake_case, file names, domains) could split it. The first entry matches
     * placeholder-shaped text before any other pattern can cut into it.
     */
    private val technical = listOf(
        Regex("""\{+\s*\d+\s*\}+"""),                             // the input's own placeholder-shaped text
        Regex("""(?:https?|ftp|ssh|smb|ldap|file)://\S+|www\.\S+"""),
        Regex("""[\w.+-]+@[\w-]+(?:\.[\w-]+)+"""),
        Regex("""\b(?:CVE|CWE|CAPEC|GHSA|MS\d{2})-[\w-]+""", RegexOption.IGNORE_CASE),
        Regex("""\bT\d{4}(?:\.\d{3})?\b"""),                      // MITRE ATT&CK IDs
        Regex("""\b\d{1,3}(?:\.\d{1,3}){3}(?:/\d{1,2})?(?::\d+)?\b"""),   // IPv4 ± CIDR ± port
        Regex("""\b(?:[0-9a-fA-F]{1,4}:){3,7}[0-9a-fA-F]{1,4}\b"""),      // IPv6
        Regex("""\b0x[0-9a-fA-F]+\b"""),
        Regex("""\b[a-fA-F0-9]{32,}\b"""),                        // MD5/SHA hashes
        Regex("""(?:~|\.{1,2})?(?:/[\w.@%+-]+){2,}/?"""),         // POSIX paths
        Regex("""\b[A-Za-z]:\\[^\s,;]+"""),                       // Windows paths
        Regex("""\bHK(?:LM|CU|CR|U|CC)\\[^\s,;]+"""),             // registry keys
        Regex("""(?<![\w-])--?[a-zA-Z][\w-]*(?:=\S+)?"""),        // CLI flags
        Regex("""\$\{?[A-Za-z_]\w*\}?|%[A-Za-z_]\w*%"""),         // env vars
        Regex("""<[\w-]+(?:\s[^<>]*)?/?>"""),                    // HTML/XML tags
        Regex("""\b\w+(?:\.\w+)*\([^()\n]{0,40}\)"""),            // function(...)
        Regex("""\b[a-z][a-z0-9]*(?:_[a-z0-9]+)+\b""", RegexOption.IGNORE_CASE),  // snake_case
        Regex("""\b[a-z]+(?:[A-Z][a-z0-9]*)+\b"""),               // camelCase
        Regex("""\b[A-Z][a-z0-9]+(?:[A-Z][a-z0-9]*)+\b"""),       // PascalCase
        Regex("""\b[\w-]+\.(?:exe|dll|sys|py|sh|ps1|psm1|bat|cmd|vbs|txt|php|aspx?|jsp|js|ts|html?|conf|cfg|ini|xml|json|ya?ml|c|h|cpp|java|jar|class|apk|dex|elf|bin|so|zip|tar|gz|7z|pdf|docx?|xlsx?|db|sqlite|sql|log|rb|go|pl|rs|kt|pem|crt|key|pcap|pcapng)\b""", RegexOption.IGNORE_CASE), // file names
        Regex("""\b[\w-]+(?:\.[\w-]+)*\.(?:com|org|net|io|local|corp|lan|gov|edu|co|htb|thm)\b"""), // bare domains / internal TLDs
        Regex("""`[^`\n]+`"""),
        Regex("""(?<![\w+#])[A-Za-z][\w]*(?:\+\+|#)\w*"""),       // C++ , C#
        Regex("""(?<!\w)\.NET\b|\bNode\.js\b|\bVue\.js\b|\bNext\.js\b"""),
    )

    /**
     * Two to eight characters starting with a capital, then only capitals, digits or &, with
     * optional hyphenated parts and a plural s: matches TLS, AES-256 or APIs, but not Hello.
     */
    private val acronym = Regex("""\b[A-Z][A-Z0-9&]{1,7}(?:-[A-Z0-9]+)*s?\b""")

    fun protect(input: String): Protected {
        val saved = mutableListOf<String>()
        var text = input
        // Runs one pattern over the current text. Because it rewrites text and appends to saved,
        // each pass sees the placeholders of earlier passes, and indices keep counting up across
        // all passes.
        fun replaceTerms(pattern: Regex) {
            text = pattern.replace(text) { m ->
                when {
                    // Leaves a matched placeholder untouched, so a later pattern that happens to
                    // match it does not wrap it again. The first pattern runs on the input itself,
                    // where placeholder-shaped text is the document's own and is saved like a term.
                    m.value.startsWith("{{") && pattern !== technical.first() -> m.value   // already a placeholder (never double-wrap)
                    else -> {
                        // The new term's index is its position in saved; for example, the third
                        // saved term becomes {{2}}.
                        saved.add(m.value)
                        "{{${saved.size - 1}}}"
                    }
                }
            }
        }
        // Technical patterns run before the glossary, so a glossary word inside a path or URL is
        // already hidden in a placeholder and is not split out.
        technical.forEach(::replaceTerms)
        glossaryRegex?.let(::replaceTerms)
        // Acronym detection is skipped on mostly-uppercase text (ALL-CAPS headings),
        // where ordinary words would be mistaken for acronyms. CVE / URL / path / file
        // patterns already cover the identifiers that must stay put.
        val letters = input.filter { it.isLetter() }
        if (letters.isNotEmpty() && letters.count { it.isUpperCase() } < letters.length * 0.6) {
            replaceTerms(acronym)
        }
        return Protected(text, saved)
    }

    fun restore(translated: String, saved: List<String>): String {
        // Nothing was saved, so there are no placeholders to restore.
        if (saved.isEmpty()) return translated
        // Substitute the found indices, then append the source TERMS of any
        // mangled/missing placeholders at the end (so they are never lost).
        val found = BooleanArray(saved.size)
        // For example, with saved = [a.exe, --help], the translation Abre {{ 0 }} gives Abre a.exe
        // (--help): index 0 is put back and the missing index 1 is appended.
        // A term saved around earlier placeholders, such as a path in backticks or in a call, has
        // them put back too; a term that is itself placeholder-shaped is the document's own text.
        fun fill(text: String): String = PLACEHOLDER.replace(text) { m ->
            val i = m.groupValues[1].toIntOrNull()
            // An index that is not a number or is out of range leaves the placeholder text as it
            // is.
            if (i != null && i in saved.indices) {
                found[i] = true
                if (PLACEHOLDER.matches(saved[i])) saved[i] else fill(saved[i])
            } else m.value
        }
        val out = fill(translated)
        val recovered = saved.indices.filter { !found[it] }.map { saved[it] }
        // Trailing whitespace is trimmed before the recovered terms are added in parentheses, in
        // their saved order.
        return if (recovered.isEmpty()) out else "${out.trimEnd()} (${recovered.joinToString(", ")})"
    }

    /** True when nothing meaningful remains to translate (after protection). */
    fun isFullyTechnical(text: String): Boolean {
        val p = protect(text)
        // Counts the letters left after removing every placeholder. For example, a.exe becomes
        // {{0}} with no letters left, so it is fully technical, while see a.exe keeps three
        // letters.
        val remaining = PLACEHOLDER.replace(p.text, "").count { it.isLetter() }
        return remaining < 2
    }

    /**
     * DEFAULT_GLOSSARY is one newline-separated string, so it has to be split into lines to serve
     * as the constructor's glossary; blank lines are then dropped by the trim and empty filter.
     */
    companion object {
        /** Matches a placeholder, tolerating extra braces or spacing left by translation. */
        private val PLACEHOLDER = Regex("""\{+\s*(\d+)\s*\}+""")

        /** Curated, whole-word terms — a tech/security glossary, one term per line. */
        val DEFAULT_GLOSSARY = """
exploit
payload
shellcode
shell
reverse shell
bind shell
web shell
webshell
backdoor
rootkit
bootkit
malware
ransomware
spyware
adware
keylogger
botnet
trojan
worm
dropper
loader
stager
implant
beacon
firewall
proxy
phishing
spear phishing
whaling
vishing
smishing
pharming
spoofing
sniffing
sniffer
hacking
hacker
pentest
pentesting
pentester
red team
blue team
purple team
red teaming
threat hunting
threat intelligence
bug bounty
zero-day
0-day
buffer overflow
stack overflow
heap overflow
heap spraying
use-after-free
format string
SQL injection
blind SQL injection
command injection
code injection
LDAP injection
cross-site scripting
cross-site request forgery
server-side request forgery
server-side template injection
remote code execution
local file inclusion
remote file inclusion
path traversal
directory traversal
man-in-the-middle
adversary-in-the-middle
password spraying
credential stuffing
pass-the-hash
pass-the-ticket
overpass-the-hash
golden ticket
silver ticket
kerberoasting
AS-REP roasting
DCSync
pivoting
port forwarding
tunneling
fuzzing
fuzzer
debugger
disassembler
decompiler
sandbox
honeypot
honeynet
endpoint
framework
plugin
script
scripting
token
hash
hashing
salt
nonce
cookie
session hijacking
clickjacking
jailbreak
root
rooting
sudo
kernel
bootloader
firmware
footprinting
fingerprinting
banner grabbing
wordlist
cracking
dump
dumping
backend
frontend
middleware
payloads
gadget
ROP chain
return-oriented programming
ASLR
DEP
heap
stack
opcode
syscall
hook
hooking
callback
handshake
exploit kit
command and control
kill chain
Cyber Kill Chain
Active Directory
Domain Controller
Group Policy
Blue Team
Metasploit
Meterpreter
msfvenom
msfconsole
Burp Suite
Burp
Nmap
Nessus
OpenVAS
Wireshark
tcpdump
John the Ripper
Hashcat
Hydra
Medusa
Mimikatz
BloodHound
SharpHound
Responder
Impacket
CrackMapExec
NetExec
Evil-WinRM
sqlmap
Nikto
Gobuster
dirb
dirbuster
ffuf
wfuzz
Netcat
ncat
socat
Kali Linux
Parrot OS
Cobalt Strike
Sliver
Empire
PowerShell
PowerSploit
PowerView
Ghidra
IDA Pro
Radare2
Binary Ninja
OllyDbg
x64dbg
WinDbg
GDB
pwntools
Volatility
Autopsy
Aircrack-ng
Shodan
Maltego
theHarvester
Recon-ng
OWASP
MITRE ATT&CK
Docker
Kubernetes
Linux
Windows
macOS
Android
Bash
Python
Ruby
Perl
JavaScript
GitHub
        """.trimIndent()
    }
}
