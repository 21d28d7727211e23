/*
 * Stand-in for ML Kit's on-device translation (com.google.mlkit:translate), which no registry
 * here serves: only the members that MlKitTranslator calls. An on-device translation model is
 * beyond any served package, so this one translates English to Spanish word by word from a small
 * word table of its own. Unknown words, numbers, punctuation and {{n}} placeholders stay as they
 * are, and the model's download completes at once.
 */
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object TranslateLanguage {
    const val ENGLISH = "en"
    const val SPANISH = "es"
}

class TranslatorOptions private constructor(val sourceLanguage: String, val targetLanguage: String) {
    class Builder {
        private var source = ""
        private var target = ""

        fun setSourceLanguage(language: String) = apply { source = language }

        fun setTargetLanguage(language: String) = apply { target = language }

        fun build() = TranslatorOptions(source, target)
    }
}

object Translation {
    /** The English-to-Spanish table is the only model on board, whatever the options name. */
    fun getClient(options: TranslatorOptions) = Translator()
}

class Translator internal constructor() : AutoCloseable {

    fun downloadModelIfNeeded(): Task<Void?> = Tasks.forResult(null)

    fun translate(text: String): Task<String> = Tasks.forResult(WORD.replace(text) { spanish(it.value) })

    override fun close() {}

    private fun spanish(word: String): String {
        val found = WORDS[word.lowercase()] ?: return word
        return when {
            word.length > 1 && word.all { it.isUpperCase() } -> found.uppercase()
            word[0].isUpperCase() -> found.replaceFirstChar { it.uppercase() }
            else -> found
        }
    }

    private companion object {
        val WORD = Regex("[A-Za-z]+(?:'[a-z]+)?")
        val WORDS = """
            a=un about=sobre after=después all=todo also=también an=un and=y any=cualquier are=son
            as=como at=en be=ser because=porque before=antes between=entre book=libro both=ambos
            but=pero by=por can=puede chapter=capítulo code=código command=comando computer=computadora
            data=datos do=hacer document=documento does=hace each=cada example=ejemplo explains=explica
            file=archivo files=archivos find=encontrar first=primero for=para from=de good=bueno
            has=tiene have=tienen how=cómo i=yo if=si important=importante in=en into=en is=es it=esto
            its=su learn=aprender line=línea many=muchos more=más most=la-mayoría must=debe network=red
            new=nuevo next=siguiente no=no not=no note=nota of=de on=en one=uno only=solo or=o other=otro
            our=nuestro page=página part=parte people=personas program=programa read=leer run=ejecutar
            see=ver section=sección security=seguridad server=servidor should=debería shows=muestra
            simple=simple so=así some=algunos system=sistema table=tabla text=texto that=que the=el
            their=su them=ellos then=entonces there=allí these=estos they=ellos this=este those=esos
            to=a tool=herramienta tools=herramientas understand=entender use=usar used=usado user=usuario
            users=usuarios using=usando very=muy was=fue we=nosotros what=qué when=cuando where=donde
            which=cual while=mientras who=quien why=por-qué will=va with=con without=sin work=trabajo
            works=funciona world=mundo write=escribir you=tú your=tu
        """.trim().split(Regex("\\s+")).associate { it.substringBefore('=') to it.substringAfter('=').replace('-', ' ') }
    }
}
